/*
 * Shows status videos from a status folder in a two-column grid, and blends in backed-up and
 * expired copies according to the expiry settings. On view creation the fragment checks access,
 * shows paths cached in "WaCache", then calls getStatus. getStatus picks a direct path, a
 * persisted SAF tree or the legacy directory, and scans it on a background thread. Each scan posts
 * an early, partial list and then a final merged and sorted list to the main thread. The loadGen
 * counter lets only the latest scan publish. A preference listener and onResume keep the shown
 * list in step with expiry settings and with files deleted on disk.
 */
package com.belvifen.whatsappstatuts.Fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belvifen.whatsappstatuts.Adapter.VideoAdapter;
import com.belvifen.whatsappstatuts.Models.Status;
import com.belvifen.whatsappstatuts.R;
import com.belvifen.whatsappstatuts.Utils.AdGateManager;
import com.belvifen.whatsappstatuts.Utils.Common;
import com.belvifen.whatsappstatuts.Utils.EmptyStateHelper;
import com.belvifen.whatsappstatuts.Utils.ExpiryBadge;
import com.belvifen.whatsappstatuts.Utils.ExpirySettings;
import com.belvifen.whatsappstatuts.Utils.FavoriteFabHelper;
import com.belvifen.whatsappstatuts.Utils.OnboardingHelper;
import com.belvifen.whatsappstatuts.Utils.StatusExpiryManager;
import com.belvifen.whatsappstatuts.Utils.SubscriptionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VideoFragment extends Fragment {

    /** ── Widgets ── */
    private ProgressBar         progressBar;
    private SwipeRefreshLayout  swipeRefreshLayout;
    private EmptyStateHelper    emptyStateHelper;

    /**
     * Handed to VideoAdapter at construction. Every change made to it in this class is followed by
     * a notify call on the adapter. Background threads only build their own lists and pass them in
     * through main-looper posts.
     */
    private final List<Status> videoList   = new ArrayList<>();
    private VideoAdapter       videoAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_videos, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerViewVideo);
        progressBar         = view.findViewById(R.id.prgressBarVideo);
        RelativeLayout root = view.findViewById(R.id.videos_container);
        swipeRefreshLayout  = view.findViewById(R.id.swipeRefreshLayout);

        emptyStateHelper = new EmptyStateHelper();
        emptyStateHelper.setup(root, view.findViewById(R.id.messageTextVideo), "Aucune vidéo trouvée.");

        // Installs a VM policy built with no checks enabled, replacing whatever VM policy the
        // process already had.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        Context ctxSetup = getContext();
        if (ctxSetup != null) swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(ctxSetup, R.color.brand_teal));
        // Clearing isLoaded means a cached list from loadCache may still apply, and onResume skips
        // its missing-file pruning until the final publish of this new scan sets the flag again.
        swipeRefreshLayout.setOnRefreshListener(() -> { isLoaded = false; getStatus(); });

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        videoAdapter = new VideoAdapter(videoList, root);
        recyclerView.setAdapter(videoAdapter);

        // Must run after videoAdapter exists, because setupFavoritesFab hands the helper to the
        // adapter.
        setupFavoritesFab(root);

        // isLoaded lives on the fragment, so it survives a recreated view. If the gate refuses
        // here, the method returns before the preference listener below is registered.
        if (!isLoaded) {
            if (!canLoadContent(getContext())) return;
            // The cached paths fill the grid quickly. The cache post only applies while nothing is
            // loaded and the list is empty, so a scan that publishes first always wins.
            loadCache(); getStatus();
        }
        // ── Bascule instantanée de la zone : applique l'état sans
        //    attendre la fin d'un nouveau scan.
        Context prefCtx = getContext();
        if (prefCtx != null) {
            SharedPreferences prefs = prefCtx.getSharedPreferences(
                    "wa_statut_prefs", Context.MODE_PRIVATE);
            // Reacts only to the two expiry-related keys. It reshapes the current list from
            // lastExpired at once, then queues a full rescan on the main looper 150 ms later.
            prefChangeListener = (p, key) -> {
                if ("expired_zone_enabled".equals(key)
                        || "statut_expire_on".equals(key)) {
                    // The listener can still fire after the fragment is detached, so it does
                    // nothing then.
                    if (!isAdded() || getContext() == null) return;
                    isLoaded = false;
                    applyZoneInstantly();
                    new android.os.Handler(android.os.Looper.getMainLooper())
                            .postDelayed(this::getStatus, 150);
                }
            };
            // Kept in a field because SharedPreferences does not hold listeners strongly. It is
            // unregistered in onDestroyView against the same preferences file.
            prefs.registerOnSharedPreferenceChangeListener(prefChangeListener);
        }
    }

    /** Bloque tout chargement/scan sans internet (filet de sécurité à la source). */
    private boolean canLoadContent(Context ctx) {
        if (ctx == null) return false;
        // Subscribers skip the network check. Everyone else needs an active, connected network. A
        // missing ConnectivityManager counts as offline, which shows the dialog and returns false.
        if (SubscriptionManager.isActive(ctx)) return true;
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo ni = cm != null ? cm.getActiveNetworkInfo() : null;
        boolean online = ni != null && ni.isConnected();
        if (!online) {
            if (getActivity() != null) OnboardingHelper.showNoInternetDialog(getActivity());
            return false;
        }
        return true;
    }

    /** ── Favorites multi-select FAB ── */
    private FavoriteFabHelper favHelper;
    /**
     * Three gates in order: an attached activity, the feature flag, and an active subscription.
     * The selection callback redraws the whole grid on every change. The helper is attached again
     * after each final publish.
     */
    private void setupFavoritesFab(RelativeLayout root) {
        if (getActivity() == null) return;
        if (!FavoriteFabHelper.isEnabled(getContext())) return;
        // Favorites are for subscribers only.
        if (!SubscriptionManager.isActive(getContext())) return;
        favHelper = new FavoriteFabHelper(getActivity(), root);
        favHelper.setSelectionCallback((active, itemsSelected) -> {
            if (videoAdapter != null) videoAdapter.notifyDataSetChanged();
        });
        favHelper.attach();
        videoAdapter.setFavHelper(favHelper);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Vide le bac d'isolement IMMÉDIATEMENT :
        // les médias isolés ne restent pas affichés sous Vidéos.
        purgeIsolatedNow();
        Context ctx = getContext();
        if (ctx != null) {
            // Runs before the ad and scan steps, so a free user's expiry flags are already off
            // when the rescan below reads them.
            enforceFreeRestrictions(ctx);
            if (!SubscriptionManager.isActive(ctx)) {
                // For free users, an ad unlock redraws the grid.
                AdGateManager.setOnUnlockListener(() -> {
                    if (videoAdapter != null) videoAdapter.notifyDataSetChanged();
                });
            }
            boolean isGlance = ctx.getSharedPreferences("wa_statut_prefs", Context.MODE_PRIVATE).getBoolean("last_glance", false);
            // When "last_glance" is true, expired-item cleanup is skipped on this resume.
            if (!isGlance) StatusExpiryManager.cleanupExpired(ctx);

            // Pruning only happens after a completed load. It drops entries whose file or document
            // no longer exists. SAF entries are checked through DocumentFile, others through File.
            // The notify call that follows always runs, so it also covers these removals.
            if (videoAdapter != null && isLoaded) {
                boolean removed = false;
                Iterator<Status> it = videoList.iterator();
                while (it.hasNext()) {
                    Status s = it.next();
                    boolean missing = s.isApi30()
                            ? (s.getDocumentFile() == null || !s.getDocumentFile().exists())
                            : (s.getFile() == null || !s.getFile().exists());
                    if (missing) { it.remove(); removed = true; }
                }
                if (removed) emptyStateHelper.show(videoList.isEmpty());
            }
        }

        if (videoAdapter != null) videoAdapter.notifyDataSetChanged();

        // Reprend la lecture mise en pause.
        if (videoAdapter != null) videoAdapter.resumePlayback();

        // Free users get an ad preloaded on each resume.
        if (ctx != null && !SubscriptionManager.isActive(ctx)) AdGateManager.loadAd(ctx);

        // Relance le scan si le fragment est attaché
        if (ctx != null && SubscriptionManager.isActive(ctx) && isAdded() && getContext() != null) {
            getStatus();
        } else if (isAdded() && getContext() != null) {
            getStatus();
        }
    }
    // ── Coupe la lecture quand le fragment n'est plus au premier plan.
    @Override
    public void onPause() {
        super.onPause();
        if (videoAdapter != null) videoAdapter.stopPlayback();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The stop repeats here because the view can be torn down without a separate pause
        // reaching the adapter. videoList, lastExpired and isLoaded are fields, so they survive
        // into the next view.
        if (videoAdapter != null) videoAdapter.stopPlayback();
        if (favHelper != null) { favHelper.detach(); favHelper = null; }
        Context ctx = getContext();
        if (ctx != null && prefChangeListener != null) {
            ctx.getSharedPreferences("wa_statut_prefs", Context.MODE_PRIVATE)
                    .unregisterOnSharedPreferenceChangeListener(prefChangeListener);
            prefChangeListener = null;
        }
    }

    /** Ré-applique l'état de la zone puis relance le scan. */
    public void forceReload() {
        // Same sequence as the preference listener, but the rescan starts immediately with no
        // delay.
        isLoaded = false;
        applyZoneInstantly();
        if (isAdded() && getContext() != null) getStatus();
    }

    /** Retire de la liste affichée les médias déjà isolés dans le bac. */
    private boolean purgeIsolatedNow() {
        Context ctx = getContext();
        // Acts only when both expiry and the zone are on. Only file-based entries are checked, by
        // absolute path, against the backup store. SAF entries are never removed here. The return
        // value reports whether anything was dropped.
        if (ctx == null || !ExpirySettings.isExpireOn(ctx) || !ExpirySettings.isZoneOn(ctx)) return false;
        boolean any = false;
        Iterator<Status> it = videoList.iterator();
        while (it.hasNext()) {
            Status s = it.next();
            if (!s.isApi30() && s.getFile() != null
                    && StatusExpiryManager.isBackup(ctx, s.getFile().getAbsolutePath())) {
                it.remove(); any = true;
            }
        }
        if (any) {
            if (videoAdapter != null) videoAdapter.notifyDataSetChanged();
            if (emptyStateHelper != null) emptyStateHelper.show(videoList.isEmpty());
        }
        return any;
    }

    private void applyZoneInstantly() {
        // Names are compared through safeName. lastExpired is filled only by a final publish, so
        // before the first full scan only the purge takes effect.
        purgeIsolatedNow();
        Context ctx = getContext();
        if (ctx == null || !isAdded() || lastExpired.isEmpty()) return;
        boolean zoneOn  = ExpirySettings.isExpireOn(ctx) && ExpirySettings.isZoneOn(ctx);
        boolean changed = false;
        java.util.Set<String> expNames = new java.util.HashSet<>();
        for (com.belvifen.whatsappstatuts.Models.Status e : lastExpired) expNames.add(safeName(e));

        if (zoneOn) {
            // zone ON → on retire du fil les expirés déjà affichés
            Iterator<Status> it = videoList.iterator();
            while (it.hasNext()) {
                if (expNames.contains(safeName(it.next()))) { it.remove(); changed = true; }
            }
        } else if (ExpirySettings.isExpireOn(ctx)) {
            // zone OFF mais expiration active → on restaure les expirés dans le fil
            java.util.Set<String> curNames = new java.util.HashSet<>();
            for (com.belvifen.whatsappstatuts.Models.Status c : videoList) curNames.add(safeName(c));
            for (com.belvifen.whatsappstatuts.Models.Status e : lastExpired) {
                String name = safeName(e);
                if (curNames.contains(name) || isExcluded(ctx, name)) continue;
                boolean fileOk = e.isApi30()
                        ? (e.getDocumentFile() != null && e.getDocumentFile().exists())
                        : (e.getFile() != null && e.getFile().exists());
                if (fileOk) { videoList.add(e); changed = true; }
            }
        }
        if (changed) {
            if (videoAdapter != null) videoAdapter.notifyDataSetChanged();
            if (emptyStateHelper != null) emptyStateHelper.show(videoList.isEmpty());
        }
    }

    /** Rafraîchit l'adaptateur sur place, sans recharger les médias */
    public void refreshAdapter() {
        if (videoAdapter != null) videoAdapter.notifyDataSetChanged();
    }



    /** ── Cache from SharedPreferences ── */
    private void loadCache() {
        Context context = getContext();
        if (context == null) return;
        SharedPreferences sp = context.getSharedPreferences("WaCache", Context.MODE_PRIVATE);
        String cached = sp.getString("videos_cache", "");
        // A missing or empty cache returns before the progress bar is shown.
        if (cached.isEmpty()) return;
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        final boolean zoneOnC = ExpirySettings.isExpireOn(context) && ExpirySettings.isZoneOn(context);
        // Each call creates a new single-thread executor for the parse.
        java.util.concurrent.Executors.newSingleThreadExecutor().execute(() -> {
            List<Status> lowList = new ArrayList<>();
            // Paths are joined by ";;;", the format written at the end of sortListAndPublish.
            String[] paths = cached.split(";;;");
            for (String path : paths) {
                if (path == null || path.trim().isEmpty() || path.equals("null")) continue;
                try {
                    if (path.startsWith("content://")) {
                        android.net.Uri uri = android.net.Uri.parse(path);
                        androidx.documentfile.provider.DocumentFile docFile = androidx.documentfile.provider.DocumentFile.fromSingleUri(context, uri);
                        if (docFile != null && docFile.getName() != null && !isExcluded(context, docFile.getName())) lowList.add(new Status(docFile));
                    } else {
                        if (zoneOnC && StatusExpiryManager.isBackup(context, path)) continue;
                        File file = new File(path);
                        if (file.exists() && !isExcluded(context, file.getName())) lowList.add(new Status(file, file.getName(), file.getAbsolutePath()));
                    }
                } catch (Exception ignored) {}
            }
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                // If this post does not apply, the progress bar stays visible until one of the
                // scan's own publishes hides it.
                if (!isLoaded && videoList.isEmpty() && isAdded() && !lowList.isEmpty()) {
                    videoList.addAll(lowList);
                    if (videoAdapter != null) videoAdapter.notifyDataSetChanged();
                    if (progressBar != null) progressBar.setVisibility(View.GONE);
                }
            });
        });
    }

    /** ── Load status files ── */
    private void getStatus() {
        Context context = getContext();
        if (context == null || !isAdded()) return;
        final Context appCtx = context.getApplicationContext();

        // Nouveau chargement : toute passe précédente devient caduque et ne pourra
        // plus rien publier.
        final int gen = ++loadGen;

        // An empty grid gets the centered spinner. A populated one gets the swipe indicator, so
        // the existing items stay visible.
        if (videoList.isEmpty()) {
            if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        } else {
            if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(true);
        }
        emptyStateHelper.show(false);

        // A direct path that no longer exists falls through to the usual SAF or legacy lookup.
        if (Common.usesDirectPath(appCtx)) {
            File custom = new File(Common.getDirectPath(appCtx));
            if (custom.exists()) { executeOld(custom, appCtx, gen); return; }
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            android.net.Uri tree = Common.getPersistedStatusUri(appCtx);
            // With no persisted tree URI, nothing is scanned and the no-folder message is shown.
            if (tree == null) { showMessage(); return; }
            executeNew(tree, appCtx, gen);
        } else {
            File dir = Common.getStatusDirectory();
            if (dir.exists()) executeOld(dir, appCtx, gen);
            else { showMessage(); }
        }
    }

    /**
     * Publication « dès qu'on a » : pendant que le dossier est encore traité (tri,
     * sauvegarde du bac…), les vidéos déjà trouvées s'affichent immédiatement au lieu
     * d'attendre la fin du scan entier. Les statuts expirés sont masqués si la zone est on.
     */
    private void publishEarly(List<Status> found, Handler main, Context context, int gen) {
        // Runs on the scan thread. When the zone is on, items past their WhatsApp day are dropped.
        // Modification times are read once into an identity map, so the newest-first sort compares
        // fixed values.
        boolean zoneOn = ExpirySettings.isExpireOn(context) && ExpirySettings.isZoneOn(context);
        java.util.Map<Status, Long> mt = new java.util.IdentityHashMap<>();
        List<Status> ok = new ArrayList<>();
        for (Status s : found) {
            if (zoneOn && ExpiryBadge.isPastWhatsAppDay(context, s)) continue;
            mt.put(s, s.getLastModified());
            ok.add(s);
        }
        java.util.Collections.sort(ok, (a, b) -> Long.compare(mt.get(b), mt.get(a)));
        main.post(() -> {
            // Items are matched by name against what is already shown. For example, if the list
            // holds a.mp4 and the scan found a.mp4 and b.mp4, only b.mp4 is inserted, at index 0.
            // The spinner is hidden even when nothing new is added.
            if (gen != loadGen) return; // chargement plus récent : on n'affiche rien de périmé
            if (!isAdded() || getContext() == null) return;
            if (progressBar != null) progressBar.setVisibility(View.GONE);
            java.util.Set<String> existing = new java.util.HashSet<>();
            for (Status s : videoList) existing.add(safeName(s));
            List<Status> toAdd = new ArrayList<>();
            for (Status s : ok) if (!existing.contains(safeName(s))) toAdd.add(s);
            if (toAdd.isEmpty()) return;
            videoList.addAll(0, toAdd); // insère au-dessus sans déplacer ce qui est déjà affiché
            if (videoAdapter != null) videoAdapter.notifyItemRangeInserted(0, toAdd.size());
            emptyStateHelper.show(false);
        });
    }

    /** ── Direct file scan — off the UI thread ── */
    private void executeOld(File directory, Context context, int gen) {
        java.util.concurrent.ExecutorService scan = java.util.concurrent.Executors.newSingleThreadExecutor();
        scan.execute(() -> {
            Handler main = new Handler(Looper.getMainLooper());
            List<Status> found = new ArrayList<>();
            List<File> toBackup = new ArrayList<>();
            boolean expireOn = ExpirySettings.isExpireOn(context);
            try {
                File[] files = directory.listFiles();
                if (files != null) {
                    for (File file : files) {
                        String n = file.getName();
                        // A file is kept only if its name does not contain ".nomedia", it is not
                        // excluded, it is at least 10000 bytes, and it ends in ".mp4" in any case.
                        // Each kept file is tracked for expiry, and queued for backup when expiry
                        // is on.
                        if (n.contains(".nomedia") || isExcluded(context, n)) continue;
                        if ((file.length() >= 10000) && n.toLowerCase().endsWith(".mp4")) {
                            found.add(new Status(file, n, file.getAbsolutePath()));
                            StatusExpiryManager.track(context, file.getAbsolutePath());
                            if (expireOn) toBackup.add(file);
                        }
                    }
                }
                // The early publish comes before the backup copies, so the grid does not wait on
                // file I/O.
                publishEarly(found, main, context, gen); // affichage immédiat
                for (File f : toBackup) StatusExpiryManager.backupFile(context, f);
            } catch (Exception e) { e.printStackTrace(); }
            finally { publishFinal(found, main, context, gen); }
        });
        // shutdown lets the worker thread end once this single task finishes.
        scan.shutdown();
    }

    private void publishFinal(List<Status> found, Handler main, Context context, int gen) {
        // If the merge, sort or post throws, only the loading indicators are cleared, and the
        // shown list stays as it was.
        try { sortListAndPublish(found, main, context, gen); }
        catch (Throwable t) {
            main.post(() -> {
                if (progressBar != null) progressBar.setVisibility(View.GONE);
                if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
            });
        }
    }

    /** ── Scan through SAF (API 29+) — off the UI thread ── */
    private void executeNew(Uri treeUri, Context context, int gen) {
        java.util.concurrent.ExecutorService scan = java.util.concurrent.Executors.newSingleThreadExecutor();
        scan.execute(() -> {
            Handler main = new Handler(Looper.getMainLooper());
            List<Status> found = new ArrayList<>();
            List<DocumentFile> toBackup = new ArrayList<>();
            boolean expireOn = ExpirySettings.isExpireOn(context);
            try {
                DocumentFile rootDoc = DocumentFile.fromTreeUri(context, treeUri);
                if (rootDoc != null) {
                    for (DocumentFile file : rootDoc.listFiles()) {
                        String name = file.getName();
                        // Same filter as executeOld, plus documents with no name are skipped. SAF
                        // entries are not passed to track, and are backed up through the content
                        // resolver by URI.
                        if (name == null || name.contains(".nomedia") || isExcluded(context, name)) continue;
                        if ((file.length() >= 10000) && name.toLowerCase().endsWith(".mp4")) {
                            found.add(new Status(file));
                            if (expireOn) toBackup.add(file);
                        }
                    }
                }
                publishEarly(found, main, context, gen); // affichage immédiat
                for (DocumentFile file : toBackup) {
                    StatusExpiryManager.backupUri(context, context.getContentResolver(), file.getUri(), file.getName());
                }
            } catch (Exception e) { e.printStackTrace(); }
            finally { publishFinal(found, main, context, gen); }
        });
        scan.shutdown();
    }

    /** Fusionne sauvegardes et expirés, trie, puis publie le résultat sur le thread principal. */
    private void sortListAndPublish(List<Status> found, Handler main, Context context, int gen) {
        android.os.SystemClock.elapsedRealtime();
            // Holds the isExpireOn value at the start of the pass. The final post compares it with
            // the current setting to detect a change made during the scan.
            final boolean  initialZoneOn = ExpirySettings.isExpireOn(context);
            final int      days = ExpirySettings.getDays(context);
            final java.util.Set<java.io.File>      backupFiles = new java.util.HashSet<>();
            java.util.Set<String> existingNames = new java.util.HashSet<>();
            for (Status s : found) existingNames.add(safeName(s));
            // Backups whose names are not already among the found files are added. Their File
            // objects are remembered so those entries can be pinned as expired.
            if (com.belvifen.whatsappstatuts.Utils.ExpirySettings.isExpireOn(context)) {
                java.util.List<Status> backups = com.belvifen.whatsappstatuts.Utils.StatusExpiryManager.getBackupVideos(context);
                if (backups != null) for (Status b : backups) {
                    String bn = b.getFile() != null ? b.getFile().getName() : "";
                    if (bn.isEmpty() || isExcluded(context, bn)) continue;
                    boolean dup = false;
                    for (Status f : found) if (bn.equals(safeName(f))) { dup = true; break; }
                    if (!dup) { found.add(b); if (b.getFile() != null) backupFiles.add(b.getFile()); }
                }
            }
            final java.util.Set<String> pinNames = new java.util.HashSet<>();
            for (Status s : found) if (s.getFile() != null && backupFiles.contains(s.getFile())) pinNames.add(safeName(s));
            // Médias enregistrés préservés au-delà de la fenêtre (vidéos)
            if (com.belvifen.whatsappstatuts.Utils.ExpirySettings.isExpireOn(context)) {
                java.util.Set<String> dup = new java.util.HashSet<>();
                for (Status s : found) dup.add(safeName(s));
                for (Status v : com.belvifen.whatsappstatuts.Utils.ExpiredStatusLoader.load(context, true)) {
                    String nm = safeName(v); if (nm.isEmpty()) continue;
                    if (existingNames.contains(nm)) {
                        // Une vidéo encore présente (même nom) reste la version live
                        // tant que le jour WhatsApp n'est pas dépassé. Ensuite, elle
                        // est remplacée par la version expirée.
                        if (!com.belvifen.whatsappstatuts.Utils.ExpiryBadge.isPastWhatsAppDay(context, v)) continue;
                        for (int i = 0; i < found.size(); i++)
                            if (nm.equals(safeName(found.get(i)))) { found.set(i, v); break; }
                    } else if (dup.add(nm)) found.add(v);
                    pinNames.add(nm);
                }
            }
            // État, jours restants et dates sont pré-calculés ici pour que le comparateur
            // n'interroge QUE des tables : un comparateur qui lit les fichiers peut changer
            // de réponse en cours de tri, ce que TimSort ne tolère pas.
            final java.util.Map<Status, Integer> dlState = new java.util.IdentityHashMap<>();
            final java.util.Map<Status, Long>    dlDays  = new java.util.IdentityHashMap<>();
            final java.util.Map<Status, Long>    dlMtime = new java.util.IdentityHashMap<>();
            for (Status s : found) {
                String nmS = safeName(s);
                boolean dlS = com.belvifen.whatsappstatuts.Utils.DownloadTracker.isDownloaded(context, nmS);
                boolean pinnedS = !dlS && pinNames.contains(nmS);
                // Download status wins over pinning, so a downloaded expired item ranks with the
                // downloaded ones. Days left are computed only for pinned items. If that lookup
                // fails, the value falls back to 0.
                dlState.put(s, dlS ? 2 : (pinnedS ? 1 : 0)); // 2 = téléchargé, 1 = expiré, 0 = actif
                long mt = (s.isApi30() && s.getDocumentFile() != null) ? s.getDocumentFile().lastModified()
                        : (s.getFile() != null ? s.getFile().lastModified() : 0L);
                dlMtime.put(s, mt);
                if (pinnedS) {
                    long dl = 0L;
                    try { dl = com.belvifen.whatsappstatuts.Utils.StatusExpiryManager.getDaysLeft(context, nmS, days); } catch (Exception ignored) {}
                    dlDays.put(s, dl);
                }
            }
            // Example: active items with mtime 200 and 100, expired items with 5 and 2 days left,
            // then a downloaded one. The order is 200, 100, 5 days, 2 days, downloaded.
            java.util.Collections.sort(found, (a, b) -> {
                int ra = dlState.getOrDefault(a, 0), rb = dlState.getOrDefault(b, 0);
                if (ra != rb) return Integer.compare(ra, rb);               // 0 (actif), puis 1 (expiré), puis 2 (téléchargé)
                if (ra == 1) {
                    long da = dlDays.getOrDefault(a, 0L), db = dlDays.getOrDefault(b, 0L);
                    if (da != db) return Long.compare(db, da);              // expiré : le plus de jours restants d'abord
                }
                long ma = dlMtime.getOrDefault(a, 0L), mb = dlMtime.getOrDefault(b, 0L);
                return Long.compare(mb, ma);                                // récent d'abord au sein d'un groupe
            });
            final boolean zoneOn = ExpirySettings.isZoneOn(context);
            final List<Status> isolated = new ArrayList<>();
            final List<Status> fileList = new ArrayList<>();
            // fileList keeps the pinned items in sorted order. It becomes lastExpired, which
            // applyZoneInstantly uses without rescanning.
            for (Status s : found) {
                if (pinNames.contains(safeName(s))) fileList.add(s);
            }
            // With the zone on, pinned items and unpinned items whose path is in the backup store
            // leave the main list. Only the ones not downloaded go into the isolated pool.
            // Downloaded ones are dropped from this tab without being pooled.
            if (zoneOn) {
                Iterator<Status> itL = found.iterator();
                while (itL.hasNext()) {
                    Status s = itL.next();
                    boolean inBac = true;
                    if (!pinNames.contains(safeName(s))) {
                        String p = (s.isApi30() && s.getDocumentFile() != null)
                                ? s.getDocumentFile().getUri().toString()
                                : (s.getFile() != null ? s.getFile().getAbsolutePath() : "");
                        inBac = !p.isEmpty() && StatusExpiryManager.isBackup(context, p);
                    }
                    if (inBac) {
                        itL.remove();
                        if (!com.belvifen.whatsappstatuts.Utils.DownloadTracker.isDownloaded(context, safeName(s)))
                            isolated.add(s);
                    }
                }
            }
            // Zone ON : la pool est écrasée même vide, pour que Home sache qu'elle est vide
            // au lieu d'afficher une ancienne pool périmée.
            StringBuilder pb = new StringBuilder();
            for (Status s : isolated) {
                // Each path ends with "|", including the last one. File paths are preferred over
                // document URIs.
                if (s.getFile() != null) pb.append(s.getFile().getAbsolutePath()).append("|");
                else if (s.isApi30() && s.getDocumentFile() != null) pb.append(s.getDocumentFile().getUri().toString()).append("|");
            }
            // commit() synchrone (pas apply) : l'écriture est terminée avant de continuer.
            if (zoneOn) {
                context.getSharedPreferences("mifi_expired_pool", Context.MODE_PRIVATE)
                        .edit().putString("video_paths", pb.toString()).commit();
                // Copie de la pool dans le cache interne.
                try {
                    // The mirror is written with the platform default charset. A write failure is
                    // ignored and does not stop the publish.
                    java.io.File mirror = new java.io.File(context.getCacheDir(), "mifi_exp_vids.txt");
                    java.io.FileOutputStream fos = new java.io.FileOutputStream(mirror);
                    fos.write(pb.toString().getBytes()); fos.close();
                } catch (Exception ignored) {}
                // Hands the isolated list to ExpiredStatusFragment through a static setter, only
                // when the zone is on.
                ExpiredStatusFragment.setExpiredVideos(isolated);
            }
            // Expirés non téléchargés : jours restants pré-calculés AVANT le retour UI
            Map<String, Long> preDays = new HashMap<>();
            // Only pinned items that are not downloaded get a days-left entry, keyed by file name.
            if (!pinNames.isEmpty()) {
                int daysN = ExpirySettings.getDays(context);
                for (Status s : found) {
                    String nms = safeName(s);
                    if (!pinNames.contains(nms)) continue;
                    // Téléchargé : pas de jours restants
                    if (com.belvifen.whatsappstatuts.Utils.DownloadTracker.isDownloaded(context, nms)) continue;
                    try { preDays.put(nms, StatusExpiryManager.getDaysLeft(context, nms, daysN)); } catch (Exception ignored) {}
                }
            }
            final Map<String, Long> fDays = preDays;
            main.post(() -> {
                // Scan obsolète (changement de dossier / rafraîchissement) : ne rien écraser
                if (gen != loadGen) return;
                // Réglage de zone ou d'expiration modifié pendant le scan → relancer un scan
                // propre, ne rien publier.
                if (isAdded() && getContext() != null
                        && (ExpirySettings.isZoneOn(context) != zoneOn
                            || ExpirySettings.isExpireOn(context) != initialZoneOn)) {
                    // This rescan bumps loadGen, so nothing from this pass is published, and the
                    // new scan reads the updated settings.
                    getStatus();
                    return;
                }
                // lastExpired, isLoaded and expiredDays are set together, and only by a final
                // publish that was not superseded.
                lastExpired.clear();
                lastExpired.addAll(fileList);
                isLoaded = true;
                expiredDays = fDays;
                // Expirés présents → bulle explicative
                if (!fDays.isEmpty() && isAdded() && getActivity() instanceof com.belvifen.whatsappstatuts.MainActivity) {
                    com.belvifen.whatsappstatuts.Utils.ExpiredHintDialog.maybeShow(getActivity());
                }

                if (progressBar != null) progressBar.setVisibility(View.GONE);
                if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
                if (isAdded() && getContext() != null) {
                    StringBuilder sb = new StringBuilder();
                    for (Status s : found) {
                        try {
                            // The cache keeps everything left in found after zone removal,
                            // including backups and expired copies. loadCache reloads them on the
                            // next start.
                            String p = (s.isApi30() && s.getDocumentFile() != null) ? s.getDocumentFile().getUri().toString() : (s.getFile() != null ? s.getFile().getAbsolutePath() : "");
                            if (!p.isEmpty()) sb.append(p).append(";;;");
                        } catch (Exception ignored) {}
                    }
                    context.getSharedPreferences("WaCache", Context.MODE_PRIVATE).edit().putString("videos_cache", sb.toString()).apply();

                    // The whole list is replaced, which discards any early inserts and restored
                    // items in favor of this sorted result.
                    videoList.clear();
                    videoList.addAll(found);
                    if (videoAdapter != null) {
                        videoAdapter.notifyDataSetChanged();
                        if (favHelper != null) videoAdapter.setFavHelper(favHelper);
                    }
                    // Signale la fin du chargement à l'onboarding
                    com.belvifen.whatsappstatuts.Utils.OnboardingHelper.notifyContentLoaded(found.size());
                    emptyStateHelper.show(found.isEmpty());
                }
            });
    }

    /** ── Message when no folder is found ── */
    private void showMessage() {
        // Clears both loading indicators, shows the empty state and opens the WhatsApp Business
        // dialog.
        if (!isAdded()) return;
        if (progressBar != null) progressBar.setVisibility(View.GONE);
        if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
        emptyStateHelper.show(true);
        if (getActivity() != null) OnboardingHelper.showWABusinessDialog(getActivity());
    }

    private SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener;
    /**
     * Filled only by a final publish. applyZoneInstantly reads it to hide or restore expired items
     * without waiting for a scan.
     */
    private final List<Status> lastExpired = new ArrayList<>(); // récup. instantanée sans scan
    // Numéro de génération de scan : chaque nouveau chargement/scan l'incrémente, et seul
    // le DERNIER scan lancé publie. Évite qu'un scan obsolète n'écrase la liste.
    private volatile int loadGen = 0;
    /**
     * Maps a file name to the days left for expired items that are not downloaded. The map is
     * replaced wholesale at each final publish.
     */
    private volatile java.util.Map<String, Long> expiredDays = new java.util.HashMap<>();
    /**
     * True only after a final publish. It gates the cache post and the missing-file pruning in
     * onResume.
     */
    private boolean isLoaded = false;

    // Sécurité : force le blocage des fonctions payantes (Zone Expiré et Mode Caché)
    // pour tout utilisateur gratuit s'il arrive à passer la barrière UI
    private void enforceFreeRestrictions(Context ctx) {
        if (ctx == null) return;
        if (SubscriptionManager.isActive(ctx)) return;
        android.content.SharedPreferences p = ctx.getSharedPreferences("wa_statut_prefs", android.content.Context.MODE_PRIVATE);
        boolean tricher = p.getBoolean("statut_expire_on", false) 
                      || p.getBoolean("show_hide_btn", false) 
                      || p.getBoolean("ghost_mode", false);
        // Writes only when at least one of the three flags is set, turning all of them off. It
        // then clears every stored backup as well. apply() makes the preference write
        // asynchronous.
        if (tricher) {
            p.edit().putBoolean("statut_expire_on", false)
             .putBoolean("show_hide_btn", false)
             .putBoolean("ghost_mode", false)
             .apply();
            StatusExpiryManager.clearAllBackups(ctx);
        }
    }

    /**
     * A name counts as excluded if it was removed or hidden. Any exception from the tracker counts
     * as not excluded.
     */
    private boolean isExcluded(Context ctx, String fileName) {
        try {
            return com.belvifen.whatsappstatuts.Utils.ExclusionTracker.isRemoved(ctx, fileName)
                    || com.belvifen.whatsappstatuts.Utils.ExclusionTracker.isHidden(ctx, fileName);
        } catch (Exception e) { return false; }
    }

    /**
     * Returns the document or file name, or an empty string when the status, its file or its name
     * is null. Every dedupe and lookup in this class keys on this value, so two entries with the
     * same name are treated as the same item.
     */
    private static String safeName(com.belvifen.whatsappstatuts.Models.Status s) {
        if (s == null) return "";
        if (s.isApi30()) {
            androidx.documentfile.provider.DocumentFile d = s.getDocumentFile();
            if (d == null) return "";
            String n = d.getName(); return n != null ? n : "";
        } else {
            java.io.File f = s.getFile();
            if (f == null) return "";
            String n = f.getName(); return n != null ? n : "";
        }
    }

}
