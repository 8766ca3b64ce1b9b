package com.belvifen.whatsappstatuts.Fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Outline;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belvifen.whatsappstatuts.Adapter.ImageAdapter;
import com.belvifen.whatsappstatuts.MainActivity;
import com.belvifen.whatsappstatuts.Models.Status;
import com.belvifen.whatsappstatuts.R;
import com.belvifen.whatsappstatuts.Utils.AdGateManager;
import com.belvifen.whatsappstatuts.Utils.Common;
import com.belvifen.whatsappstatuts.Utils.DownloadTracker;
import com.belvifen.whatsappstatuts.Utils.EmptyStateHelper;
import com.belvifen.whatsappstatuts.Utils.ExclusionTracker;
import com.belvifen.whatsappstatuts.Utils.ExpiredStatusLoader;
import com.belvifen.whatsappstatuts.Utils.ExpiryBadge;
import com.belvifen.whatsappstatuts.Utils.ExpirySettings;
import com.belvifen.whatsappstatuts.Utils.FavoriteFabHelper;
import com.belvifen.whatsappstatuts.Utils.OnboardingHelper;
import com.belvifen.whatsappstatuts.Utils.StatusExpiryManager;
import com.belvifen.whatsappstatuts.Utils.SubscriptionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Tab that lists image statuses. It shows the cache at once, publishes the scan early, then
 * replaces the list with a sorted result. In zone mode it moves expired statuses out of this list.
 */
public class ImageFragment extends Fragment {
    /**
     * The adapter is given this same list object, so it may be changed only on the main thread and
     * must be followed by a notify call.
     */
    private final List<Status> imagesList = new ArrayList<>();

    // Statuts expirés de la dernière analyse : applyZoneInstantly s'en sert pour les
    // retirer ou les ré-injecter sans re-balayer la source.
    private final List<Status> lastExpired = new ArrayList<>();

    private volatile Map<String, Long> expiredDays = new HashMap<>();
    private android.content.SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener;
    private EmptyStateHelper emptyStateHelper;
    private ProgressBar progressBar;
    private ImageAdapter imageAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private FavoriteFabHelper favHelper;
    private boolean isLoaded = false;
    // Génération de chargement : seule la dernière exécution (et le dernier callback UI)
    // est appliquée, l'obsolète est jetée.
    private volatile int loadGen = 0;
    // Identifiant de diagnostic (suit UNE instance du fragment d'onglet).
    private String expzId() {
        // The hex identity hash tells fragment instances apart in the EXPZ log when an old and a
        // new instance both log.
        return "[IMG " + Integer.toHexString(System.identityHashCode(this)) + "] ";
    }



    public ImageFragment() {
        // Constructeur public requis
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_images, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerViewImage);
        progressBar = view.findViewById(R.id.prgressBarImage);
        RelativeLayout emptyLayout = view.findViewById(R.id.image_container);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);

        emptyStateHelper = new EmptyStateHelper();
        emptyStateHelper.setup(
                emptyLayout,
                view.findViewById(R.id.messageTextImage),
                "Aucune image trouvée."
        );

        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        Context ctx = getContext();
        if (ctx != null) {
            // Fond adapté au thème.
            int surface = ContextCompat.getColor(ctx, R.color.surface);
            swipeRefreshLayout.setBackgroundColor(surface);
            emptyLayout.setBackgroundColor(surface);
            // Bord supérieur arrondi : coupe le conteneur en arrondi. On élargit le
            // contour de la hauteur du rayon en bas pour que les coins inférieurs
            // restent carrés.
            int radius = (int) (28 * getResources().getDisplayMetrics().density);
            emptyLayout.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View v, Outline outline) {
                    outline.setRoundRect(0, 0, v.getWidth(), v.getHeight() + radius, radius);
                }
            });
            emptyLayout.setClipToOutline(true);
            swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(ctx, R.color.brand_teal));
        }

        swipeRefreshLayout.setOnRefreshListener(() -> {
            // Marks the list as stale, so onResume skips the missing-file sweep until the next
            // publish.
            isLoaded = false;
            getStatus();
        });
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));

        imageAdapter = new ImageAdapter(imagesList, emptyLayout);
        recyclerView.setAdapter(imageAdapter);
        // Favoris : chaque image a son propre FAB.
        setupFavoritesFab(emptyLayout);

        if (!isLoaded) {
            // Returning here also skips registering the preference listener below for this view.
            if (!canLoadContent(getContext())) return;
            // Cached items shown first make imagesList non-empty, so getStatus shows the swipe
            // spinner instead of the progress bar, and publishEarly skips names already on screen.
            loadCacheSync();
            getStatus();
        }
        
        Context ctxPrefs = getContext();
        if (ctxPrefs != null) {
            android.content.SharedPreferences prefs = ctxPrefs.getSharedPreferences("wa_statut_prefs", android.content.Context.MODE_PRIVATE);
            // SharedPreferences keeps only a weak reference to its listeners, so the lambda is
            // held in a field. It is unregistered in onDestroyView.
            prefChangeListener = (p, key) -> {
                if ("expired_zone_enabled".equals(key) || "statut_expire_on".equals(key)) {
                    if (!isAdded() || getContext() == null) return;
                    // Zone immédiate via le cache (imagesList + lastExpired).
                    isLoaded = false;
                    applyZoneInstantly();
                    // Rafraîchissement en tâche de fond.
                    new Handler(Looper.getMainLooper()).postDelayed(this::getStatus, 150L);
                }
            };
            prefs.registerOnSharedPreferenceChangeListener(prefChangeListener);
        }
    }

    // Affiche tout de suite les images du cache, sans validation ni tri.
    private void loadCacheSync() {
        Context context = getContext();
        if (context == null) return;
        String cache = context.getSharedPreferences("WaCache", Context.MODE_PRIVATE).getString("images_cache", "");
        if (cache.isEmpty()) return;
        // Zone active : les sauvegardes ne sont pas ré-affichées depuis le cache.
        boolean zoneOn = ExpirySettings.isExpireOn(context) && ExpirySettings.isZoneOn(context);
        for (String part : cache.split(";;;")) {
            if (part == null) continue;
            try {
                if (part.trim().isEmpty() || part.equals("null")) continue;
                // Only file paths are checked against backups; content URIs are shown whenever the
                // document still exists.
                if (part.startsWith("content://")) {
                    DocumentFile file = DocumentFile.fromSingleUri(context, Uri.parse(part));
                    if (file != null && file.exists()) imagesList.add(new Status(file));
                } else {
                    File file = new File(part);
                    if ((!zoneOn || !StatusExpiryManager.isBackup(context, part)) && file.exists()) {
                        imagesList.add(new Status(file, file.getName(), file.getAbsolutePath()));
                    }
                }
            } catch (Exception e) { /* ignore malformed cache entry */ }
        }
        Log.e("EXPZ", expzId() + "cache chargé : " + imagesList.size() + " images");
        if (!imagesList.isEmpty() && imageAdapter != null) {
            imageAdapter.notifyDataSetChanged();
            if (progressBar != null) progressBar.setVisibility(View.GONE);
        }
    }

    // Abonnés : toujours autorisé. Sinon une connexion est requise.
    private boolean canLoadContent(Context context) {
        if (context == null) return false;
        if (SubscriptionManager.isActive(context)) return true;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        if (info != null && info.isConnected()) return true;
        if (getActivity() != null) {
            OnboardingHelper.showNoInternetDialog(getActivity());
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Backup entries are removed before the adapter refresh below, so they are not drawn even
        // briefly while the zone is active.
        purgeIsolatedNow();

        Context ctx = getContext();
        if (ctx != null) {
            Log.e("EXPZ", expzId() + "onResume | zoneOn=" + ExpirySettings.isZoneOn(ctx) + " | affichées=" + imagesList.size());
        }
        if (ctx != null) {
            enforceFreeRestrictions(ctx);

            if (!SubscriptionManager.isActive(ctx)) {
                AdGateManager.setOnUnlockListener(() -> {
                    if (imageAdapter != null) imageAdapter.notifyDataSetChanged();
                });
            }

            boolean lastGlanceEnabled = ctx.getSharedPreferences("wa_statut_prefs", android.content.Context.MODE_PRIVATE).getBoolean("last_glance", false);
            if (!lastGlanceEnabled) {
                com.belvifen.whatsappstatuts.Utils.StatusExpiryManager.cleanupExpired(ctx);
            }

            // The missing-file sweep runs only after a publish. It drops statuses whose file was
            // deleted, for example by cleanupExpired above, without waiting for a rescan.
            if (isLoaded) {
                boolean changed = false;
                java.util.Iterator<Status> it = imagesList.iterator();
                while (it.hasNext()) {
                    Status s = it.next();
                    boolean missing = s.isApi30()
                            ? (s.getDocumentFile() == null || !s.getDocumentFile().exists())
                            : (s.getFile() == null || !s.getFile().exists());
                    if (missing) {
                        it.remove();
                        changed = true;
                    }
                }
                if (changed) {
                    emptyStateHelper.show(imagesList.isEmpty());
                }
            }
        }

        if (imageAdapter != null) {
            imageAdapter.notifyDataSetChanged();
        }

        if (ctx != null && !SubscriptionManager.isActive(ctx)) {
            AdGateManager.loadAd(ctx);
        }
        // Onglet visible : (re)charge le contenu.
        if (ctx != null && SubscriptionManager.isActive(ctx) && isAdded()) {
            getStatus();
        } else if (isAdded() && getContext() != null) {
            getStatus();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The helper is detached before the view goes away, and set to null so later publishes do
        // not pass a detached helper to the adapter.
        if (favHelper != null) { favHelper.detach(); favHelper = null; }
        Context ctx = getContext();
        if (ctx != null && prefChangeListener != null) {
            ctx.getSharedPreferences("wa_statut_prefs", android.content.Context.MODE_PRIVATE)
                    .unregisterOnSharedPreferenceChangeListener(prefChangeListener);
            prefChangeListener = null;
        }
    }

    /** Re-balaie et réévalue immédiatement la zone « Statuts Expirés ». */
    public void forceReload() {
        Log.e("EXPZ", expzId() + "forceReload");
        isLoaded = false;
        applyZoneInstantly();
        if (isAdded() && getContext() != null) {
            getStatus();
        }
    }

    /**
     * Retire immédiatement de la liste les images issues des sauvegardes quand la
     * suppression et la zone sont actives.
     */
    private boolean purgeIsolatedNow() {
        Context ctx = getContext();
        Log.e("EXPZ", expzId() + "purge immédiate | affichées=" + imagesList.size());
        boolean changed = false;
        if (ctx != null && ExpirySettings.isExpireOn(ctx) && ExpirySettings.isZoneOn(ctx)) {
            java.util.Iterator<Status> it = imagesList.iterator();
            while (it.hasNext()) {
                Status s = it.next();
                if (!s.isApi30() && s.getFile() != null
                        && StatusExpiryManager.isBackup(ctx, s.getFile().getAbsolutePath())) {
                    it.remove();
                    changed = true;
                }
            }
            if (changed) {
                if (imageAdapter != null) imageAdapter.notifyDataSetChanged();
                if (emptyStateHelper != null) emptyStateHelper.show(imagesList.isEmpty());
            }
        }
        return changed;
    }

    /**
     * Applique le réglage de zone EN DIRECT depuis le cache, sans attendre le balayage.
     * ON : retire immédiatement les statuts qui ont expiré de la liste. OFF : ré-injecte
     * ces statuts immédiatement. getStatus les confirme ensuite en arrière-plan.
     */
    private void applyZoneInstantly() {
        purgeIsolatedNow();
        Context ctx = getContext();
        Log.e("EXPZ", expzId() + "bascule instantanée | lastExpired=" + lastExpired.size() + " | zoneOn=" + (ctx != null && ExpirySettings.isZoneOn(ctx)));
        if (ctx == null || !isAdded() || lastExpired.isEmpty()) return;
        // Ne filtrer que si la suppression est active.
        boolean zoneOn = ExpirySettings.isExpireOn(ctx) && ExpirySettings.isZoneOn(ctx);
        boolean changed = false;

        // Noms des statuts actuellement expirés (source de vérité : la dernière analyse).
        java.util.Set<String> expired = new HashSet<>();
        for (Status e : lastExpired) expired.add(safeName(e));

        if (zoneOn) {
            // Suppression et zone actives : retire les statuts expirés.
            java.util.Iterator<Status> it = imagesList.iterator();
            while (it.hasNext()) {
                if (expired.contains(safeName(it.next()))) {
                    it.remove();
                    changed = true;
                }
            }
        } else if (ExpirySettings.isExpireOn(ctx)) {
            // Suppression active, zone OFF : ré-injecte les expirés encore accessibles.
            java.util.Set<String> alive = new HashSet<>();
            for (Status a : imagesList) alive.add(safeName(a));
            for (Status e : lastExpired) {
                String n = safeName(e);
                // Statuses that were removed or hidden by the user are never brought back, even if
                // the file is still there.
                if (alive.contains(n) || isExcluded(ctx, n)) continue;
                boolean accessible = e.isApi30()
                        ? (e.getDocumentFile() != null && e.getDocumentFile().exists())
                        : (e.getFile() != null && e.getFile().exists());
                if (accessible) { imagesList.add(e); changed = true; }
            }
        }
        // Suppression désactivée : ne rien toucher.
        if (changed) {
            if (imageAdapter != null) imageAdapter.notifyDataSetChanged();
            if (emptyStateHelper != null) emptyStateHelper.show(imagesList.isEmpty());
        }
    }

    public void refreshAdapter() {
        if (imageAdapter != null) {
            imageAdapter.notifyDataSetChanged();
        }
    }

    // Retourne true si le fichier est une image valide et complètement téléchargée
    private boolean isValidImage(Context ctx, Status status) {
        try {
            android.graphics.BitmapFactory.Options opts = new android.graphics.BitmapFactory.Options();
            opts.inJustDecodeBounds = true; // Lit uniquement les dimensions, pas les pixels
            if (status.isApi30() && status.getDocumentFile() != null) {
                try (java.io.InputStream is = ctx.getContentResolver()
                        .openInputStream(status.getDocumentFile().getUri())) {
                    android.graphics.BitmapFactory.decodeStream(is, null, opts);
                }
            } else if (status.getFile() != null) {
                android.graphics.BitmapFactory.decodeFile(status.getFile().getAbsolutePath(), opts);
            }
            // outWidth/outHeight > 0 signifie que le fichier est lisible et complet
            return opts.outWidth > 0 && opts.outHeight > 0;
        } catch (Exception e) {
            return false;
        }
    }


    private void loadCache() {
        Context context = getContext();
        if (context == null) return;
        SharedPreferences preferences = context.getSharedPreferences("WaCache", Context.MODE_PRIVATE);
        String cache = preferences.getString("images_cache", "");
        if (cache.isEmpty()) return;
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        java.util.concurrent.Executors.newSingleThreadExecutor().execute(() -> {
            List<Status> loaded = new ArrayList<>();
            for (String part : cache.split(";;;")) {
                if (part == null || part.trim().isEmpty() || part.equals("null")) continue;
                try {
                    if (part.startsWith("content://")) {
                        androidx.documentfile.provider.DocumentFile file = androidx.documentfile.provider.DocumentFile.fromSingleUri(context, android.net.Uri.parse(part));
                        if (file == null || !file.exists()) continue;
                        if (file.getName() == null) continue;
                        Status status = new Status(file);
                        if (!isExcluded(context, file.getName()) && isValidImage(context, status))
                            loaded.add(status);
                    } else {
                        File file = new File(part);
                        if (!file.exists() || file.getName() == null) continue;
                        Status status = new Status(file, file.getName(), file.getAbsolutePath());
                        if (!isExcluded(context, file.getName()) && isValidImage(context, status))
                            loaded.add(status);
                    }
                } catch (Exception e) { /* ignore malformed cache entry */ }
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!loaded.isEmpty()) {
                    imagesList.addAll(loaded);
                    if (imageAdapter != null) {
                        imageAdapter.notifyDataSetChanged();
                    }
                    if (progressBar != null) progressBar.setVisibility(View.GONE);
                }
            });
        });
    }

    /**
     * Must be called on the main thread: it touches views and increments loadGen. It uses the
     * application context so background work does not hold the fragment's activity.
     */
    private void getStatus() {
        Context context = getContext();
        if (context == null || !isAdded()) return;
        // Contexte d'application : indépendant du cycle de vie du fragment pendant
        // le chargement en arrière-plan.
        Context ctx = context.getApplicationContext();
        // Nouvelle génération : le dernier chargement déclenché l'emporte.
        final int gen = ++loadGen;
        // Shows the full-screen progress bar only when nothing is on screen; otherwise it uses the
        // pull-to-refresh spinner so the current items stay visible.
        if (imagesList.isEmpty()) { if (progressBar != null) progressBar.setVisibility(View.VISIBLE); }
        else { if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(true); }
        emptyStateHelper.show(false);

        // Chemin direct (prioritaire)
        if (Common.usesDirectPath(ctx)) {
            File directFolder = new File(Common.getDirectPath(ctx));
            if (directFolder.exists()) { executeOld(directFolder, ctx, gen); return; }
        }

        // Sinon : accès SAF (Android 10+) ou dossier classique
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri statusUri = Common.getPersistedStatusUri(ctx);
            // loadGen has already been incremented, so results from any load still running are
            // discarded. showMessage hides the progress bar shown above.
            if (statusUri == null) { showMessage(); return; }
            executeNew(statusUri, ctx, gen);
        } else {
            File folder = Common.getStatusDirectory();
            if (folder.exists()) executeOld(folder, ctx, gen);
            else showMessage();
        }
    }

    /**
     * Publication anticipée du premier lot, dès la lecture WhatsApp terminée : trié par
     * date (plus récent d'abord), les statuts déjà à l'écran sont écartés, le reste est
     * inséré en tête.
     */
    private void publishEarly(List<Status> outIds, Handler handler, Context context, int gen) {
        // Zone : on n'avance pas les expirés dans l'ordre principal.
        final boolean zoneOn = ExpirySettings.isExpireOn(context) && ExpirySettings.isZoneOn(context);
        // Keyed by identity, so distinct Status objects never collide whatever Status.equals does.
        // Each date is read once rather than on every comparison.
        Map<Status, Long> d = new IdentityHashMap<>();
        List<Status> pre = new ArrayList<>();
        for (Status s : outIds) {
            // With the zone active, statuses past the WhatsApp day are held back here. They would
            // only be removed again by the final publish.
            if (zoneOn && ExpiryBadge.isPastWhatsAppDay(context, s)) continue;
            d.put(s, s.getLastModified());
            pre.add(s);
        }
        Collections.sort(pre, (a, b) ->
                Long.compare(d.get(b), d.get(a)));
        handler.post(() -> {
            // Results are dropped if a newer load has started or the view has gone. Items
            // published early go at the top; the final publish later replaces the whole list in
            // sorted order.
            if (gen != loadGen || !isAdded() || getContext() == null) return;
            if (progressBar != null) progressBar.setVisibility(View.GONE);
            Set<String> existing = new HashSet<>();
            for (Status ex : imagesList) existing.add(safeName(ex));
            List<Status> fresh = new ArrayList<>();
            // Deduplication is by name against what is already shown, including cache entries. For
            // example, if a.jpg and b.jpg are on screen and the scan finds a, b and c, only c is
            // inserted, at position 0.
            for (Status s : pre) if (!existing.contains(safeName(s))) fresh.add(s);
            if (fresh.isEmpty()) return;
            imagesList.addAll(0, fresh);
            // A range insert leaves the items already on screen bound, instead of rebinding the
            // whole grid.
            if (imageAdapter != null) imageAdapter.notifyItemRangeInserted(0, fresh.size());
            emptyStateHelper.show(false);
        });
    }

    /** Reads the status list using java.io.File (direct path, or Android 9 and below). */
    private void executeOld(File folder, Context ctx, int gen) {
        java.util.concurrent.ExecutorService scan = java.util.concurrent.Executors.newSingleThreadExecutor();
        scan.execute(() -> {
            Handler handler = new Handler(Looper.getMainLooper());
            List<Status> outIds = new ArrayList<>();
            List<File> backupFiles = new ArrayList<>();
            try {
                File[] files = folder.listFiles();
                if (files != null) {
                    for (File file : files) {
                        String fileName = file.getName();
                        // Reject .nomedia files and any file the user has excluded.
                        if (fileName.contains(".nomedia") || isExcluded(ctx, fileName)) continue;
                        // Reject files smaller than 5 KB (likely incomplete).
                        if (file.length() < 5000) continue;

                        boolean isImageByName = fileName.toLowerCase().endsWith(".jpg")
                                || fileName.toLowerCase().endsWith(".png")
                                || fileName.toLowerCase().endsWith(".jpeg");

                        if (isImageByName) {
                            Status status = new Status(file, fileName, file.getAbsolutePath());
                            if (isValidImage(ctx, status)) {
                                outIds.add(status);
                                StatusExpiryManager.track(ctx, file.getAbsolutePath());   // tracker de sauvegarde
                                // The setting is read once per accepted file. Backups here are
                                // queued only while statut_expire_on is true, and are copied after
                                // publishEarly.
                                boolean expireOnD = ctx.getSharedPreferences("wa_statut_prefs", android.content.Context.MODE_PRIVATE)
                                        .getBoolean("statut_expire_on", false);
                                if (expireOnD) backupFiles.add(file);   // accumulé si suppression ON, sauvegardé APRÈS balayage
                            }
                        }
                    }
                }

                // Publication anticipée : le tri, les badges et la restauration ci-dessous
                // s'exécutent pendant que l'utilisateur regarde déjà.
                publishEarly(outIds, handler, ctx, gen);

                for (File bf : backupFiles) StatusExpiryManager.backupFile(ctx, bf);   // clones hors du balayage

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Log the total number of valid images found, then hand off to the
                // shared post-processing and UI-update method. The finally block ensures
                // sortListAndPublish is always called even if the listFiles() loop
                // throws an unexpected exception partway through.
                Log.e("EXPZ", expzId() + "lecture WhatsApp terminée : " + outIds.size() + " images");
                // The comparator in sortListAndPublish calls Map.getOrDefault, a Java 8 default
                // method that Android provides only from API 24. Below that level nothing is
                // published after the scan, and the spinners are left as they are.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    try {
                        // Catch here so the worst case is a blank list rather than a crash.
                        sortListAndPublish(outIds, handler, ctx, gen);
                    } catch (Throwable t) {
                        Log.e("EXPZ", expzId() + "ERREUR sortListAndPublish", t);
                        handler.post(() -> {
                            if (progressBar != null) progressBar.setVisibility(View.GONE);
                            if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
                        });
                    }
                } else {
                    Log.e("EXPZ", expzId() + "sortListAndPublish NON appelé (SDK < 24)");
                }
            }
        });
        scan.shutdown();
    }


    /** Android 10 and above - reads the status list using DocumentFile (SAF). */
    private void executeNew(Uri treeUri, Context ctx, int gen) {
        java.util.concurrent.ExecutorService scan = java.util.concurrent.Executors.newSingleThreadExecutor();
        scan.execute(() -> {
            Handler handler = new Handler(Looper.getMainLooper());
            List<Status> outIds = new ArrayList<>();
            List<androidx.documentfile.provider.DocumentFile> backupFiles = new ArrayList<>();
            boolean expireOn = ctx.getSharedPreferences("wa_statut_prefs", android.content.Context.MODE_PRIVATE)
                    .getBoolean("statut_expire_on", false);
            try {
                androidx.documentfile.provider.DocumentFile documentFile = androidx.documentfile.provider.DocumentFile.fromTreeUri(ctx, treeUri);
                if (documentFile != null) {
                    for (androidx.documentfile.provider.DocumentFile file : documentFile.listFiles()) {
                        String fileName = file.getName();
                        // Reject .nomedia files and any file the user has excluded.
                        if (fileName == null || fileName.contains(".nomedia") || isExcluded(ctx, fileName)) continue;
                        // Reject files smaller than 5 KB — see executeOld.
                        if (file.length() < 5000) continue;

                        Status status = new Status(file);
                        // The SAF folder listing includes videos, so those are filtered here.
                        // executeOld filters by file extension instead.
                        if (!status.isVideo() && isValidImage(ctx, status)) {
                            outIds.add(status);
                            // Backups are queued only while statut_expire_on is true, as on the
                            // file path.
                            if (expireOn) backupFiles.add(file);
                        }
                    }
                }

                publishEarly(outIds, handler, ctx, gen);

                for (androidx.documentfile.provider.DocumentFile bf : backupFiles) {
                    StatusExpiryManager.backupUri(ctx, ctx.getContentResolver(), bf.getUri(), bf.getName()); // safe en arrière-plan
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                Log.e("EXPZ", expzId() + "lecture WhatsApp terminée : " + outIds.size() + " images");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    try {
                        sortListAndPublish(outIds, handler, ctx, gen);   // final list sorting and UI update
                    } catch (Throwable t) {
                        Log.e("EXPZ", expzId() + "ERREUR sortListAndPublish", t);
                        handler.post(() -> {
                            if (progressBar != null) progressBar.setVisibility(View.GONE);
                            if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
                        });
                    }
                } else {
                    Log.e("EXPZ", expzId() + "sortListAndPublish NON appelé (SDK < 24)");
                }
            }
        });
        scan.shutdown();
    }

            /**
     * Final post-processing method shared by both executeOld and executeNew.
     * Performs the following steps, in order, off the main thread until the
     * final UI-update block:
     * 1. When suppression is on, merge backed-up files that are no longer in the
     *    WhatsApp folder, and the statuses returned by ExpiredStatusLoader.
     * 2. Sort the list: other, then expired, then downloaded; expired by days
     *    remaining, then everything by date (most recent first).
     * 3. In zone mode, move the isolated statuses out of the list and persist them.
     * 4. On the main thread: clear and repopulate imagesList, cache the paths,
     *    and notify the adapter.
     */
    private void sortListAndPublish(List<Status> outIds, Handler handler, Context ctx, int gen) {
        long t0 = SystemClock.elapsedRealtime();
        final boolean expireOn = ExpirySettings.isExpireOn(ctx);
        final int days = ExpirySettings.getDays(ctx);
        Set<File> backupFiles = new HashSet<>();

        // Snapshot des noms natifs AVANT la fusion des sauvegardes. La fusion n'ajoute
        // que les fichiers introuvables à la source : un statut encore présent dans
        // WhatsApp garde son entrée native.
        Set<String> nativeNames = new HashSet<>();
        // Taken before the backup merge, so it holds only names read from the WhatsApp folder. The
        // loader step below uses it to tell a native entry apart from an added one.
        for (Status s : outIds) nativeNames.add(safeName(s));

        // Merge backup images into the current list, but only if suppression is active.
        // Without this guard, backup files accumulated from previous sessions would
        // still appear even after the user disables statut_expire_on.
        if (ExpirySettings.isExpireOn(ctx)) {
        // A backup entry without a File gets an empty name and is skipped, so only file-based
        // backups are merged.
        List<Status> backupImages = StatusExpiryManager.getBackupImages(ctx);
        if (backupImages != null) {
            for (Status bImg : backupImages) {

                String bName = bImg.getFile() != null ? bImg.getFile().getName() : "";
                if (bName.isEmpty() || isExcluded(ctx, bName)) continue;

                // Matching is by file name only, with a linear scan per backup. For example, 200
                // scanned images and 300 backups cost up to 60,000 name comparisons.
                boolean alreadyExists = false;
                for (Status s : outIds) {
                    String sName = "";
                    if (s.isApi30()) {
                        if (s.getDocumentFile() != null) sName = s.getDocumentFile().getName();
                    } else {
                        if (s.getFile() != null) sName = s.getFile().getName();
                    }

                    if (sName != null && bName.equals(sName)) {
                        alreadyExists = true;
                        break;
                    }
                }

                if (!alreadyExists) {
                    outIds.add(bImg);                                  // back in the feed
                    // File equality is path based, so expiredNames below picks out exactly the
                    // backups added here. A backup whose name matched a native status is not
                    // marked expired by this step.
                    if (bImg.getFile() != null) backupFiles.add(bImg.getFile()); // mark as expired
                }
            }
        }
        }   // end expireOn guard for backup merge
        Log.e("EXPZ", expzId() + "étape sauvegardes fusionnées : " + (SystemClock.elapsedRealtime() - t0) + " ms");

        // expiredNames = noms des sauvegardes absentes de la source, considérées expirées.
        Set<String> expiredNames = new HashSet<>();
        for (Status s : outIds) {
            if (s.getFile() != null && backupFiles.contains(s.getFile())) {
                expiredNames.add(safeName(s));
            }
        }
        // Fusionne les statuts expirés fournis par ExpiredStatusLoader et ajoute leurs noms
        // à expiredNames.
        if (ExpirySettings.isExpireOn(ctx)) {
            Set<String> existingAfter = new HashSet<>();
            for (Status s : outIds) existingAfter.add(safeName(s));
            // Names are compared after the backup merge, so a loader entry never duplicates a
            // backup added above.
            for (Status s : ExpiredStatusLoader.load(ctx, false)) {
                String n = safeName(s);
                if (n.isEmpty()) continue;
                // For a name still in the WhatsApp folder, the native entry stays before the
                // WhatsApp day has passed. After it, the dated saved copy replaces the native
                // entry in the same slot. Either way the name is counted as expired, except on the
                // early continue.
                if (nativeNames.contains(n)) {
                    // Entrée encore présente à la source : avant le jour WhatsApp, l'entrée
                    // native fait foi ; après, elle est remplacée par la sauvegarde datée.
                    if (!ExpiryBadge.isPastWhatsAppDay(ctx, s)) continue;
                    for (int i = 0; i < outIds.size(); i++) {
                        if (n.equals(safeName(outIds.get(i)))) { outIds.set(i, s); break; }
                    }
                } else if (existingAfter.add(n)) {
                    outIds.add(s);
                }
                expiredNames.add(n);
            }
        }

        Log.e("EXPZ", expzId() + "étape liste des expirés : " + (SystemClock.elapsedRealtime() - t0) + " ms");

        // Clés de tri précalculées : état (0 = autre, 1 = expiré, 2 = téléchargé),
        // date de modification et jours restants des expirés.
        final java.util.Map<Status, Integer> downState = new java.util.IdentityHashMap<>();
        final java.util.Map<Status, Long> extModified = new java.util.IdentityHashMap<>();
        final java.util.Map<Status, Long> expDaysRem = new java.util.IdentityHashMap<>();
        // Downloaded takes priority: a downloaded status is never in group 1, even when its name
        // is in expiredNames.
        for (Status s : outIds) {
            String sn = safeName(s);
            boolean iDown = DownloadTracker.isDownloaded(ctx, sn);
            boolean iExp  = !iDown && expiredNames.contains(sn);
            // 0 = autre, 1 = expiré, 2 = téléchargé
            downState.put(s, iDown ? 2 : iExp ? 1 : 0);
            // Date du statut, mise en cache ici une seule fois : le comparator la relit
            // O(n log n) fois.
            extModified.put(s, s.isApi30() && s.getDocumentFile() != null
                    ? s.getDocumentFile().lastModified()
                    : s.getFile() != null ? s.getFile().lastModified() : 0L);
            if (iExp) {
                try {
                    // If getDaysLeft throws, the value is 0, which sorts that status last among
                    // the expired ones.
                    long d = StatusExpiryManager.getDaysLeft(ctx, sn, days);
                    expDaysRem.put(s, d);
                } catch (Exception e) { expDaysRem.put(s, 0L); }
            }
        }
        // Tri : groupe (autre < expiré < téléchargé), puis jours restants pour les expirés
        // (plus de jours d'abord), puis date (plus récent d'abord).
        Collections.sort(outIds, (a, b) -> {
            final int ra = downState.getOrDefault(a, 0), rb = downState.getOrDefault(b, 0);
            if (ra != rb) return Integer.compare(ra, rb);   // ← group (unmarked < expired < downloaded)
            if (ra == 1) {   // ── both are expired : sort by days remaining ──
                final long ea = expDaysRem.getOrDefault(a, 0L);
                final long eb = expDaysRem.getOrDefault(b, 0L);
                if (ea != eb) return Long.compare(eb, ea);   // more days remaining on top
            }
            // ── tie-break : modification order (most recent first) ──
            final long aT = extModified.getOrDefault(a, 0L);
            final long bT = extModified.getOrDefault(b, 0L);
            if (aT != bT) return Long.compare(bT, aT);
            return 0;
        });

        // Statuts isolés (non téléchargés), retirés de la liste principale en zone active.
        final boolean zoneOn = ExpirySettings.isZoneOn(ctx);
        final List<Status> isolatedOut = new ArrayList<>();
        Log.e("EXPZ", expzId() + "étape tri terminé : " + (SystemClock.elapsedRealtime() - t0) + " ms");

        // Expirés collectés AVANT le masquage de zone (repris par applyZoneInstantly).
        final List<Status> expiredForSidebar = new ArrayList<>();
        for (Status s : outIds) {
            if (expiredNames.contains(safeName(s))) expiredForSidebar.add(s);
        }

        // zone OFF → aucun masquage.
        // zone ON → retire les expirés et les sauvegardes de la liste principale.
        if (zoneOn) {
            Iterator<Status> itIso = outIds.iterator();
            while (itIso.hasNext()) {
                Status s = itIso.next();
                boolean isIso = expiredNames.contains(safeName(s));
                if (!isIso) {
                    String p = s.isApi30() && s.getDocumentFile() != null
                            ? s.getDocumentFile().getUri().toString()
                            : s.getFile() != null ? s.getFile().getAbsolutePath() : "";
                    isIso = !p.isEmpty() && StatusExpiryManager.isBackup(ctx, p);
                }
                if (isIso) {
                    itIso.remove();
                    // Les statuts téléchargés ne vont pas dans les isolés.
                    if (!DownloadTracker.isDownloaded(ctx, safeName(s))) {
                        isolatedOut.add(s);
                    }
                }
            }
        }

        // Sérialise les chemins des statuts isolés.
        StringBuilder isoCacheStr = new StringBuilder();
        for (Status s : isolatedOut) {
            if (s.getFile() != null) {
                isoCacheStr.append(s.getFile().getAbsolutePath()).append("|");
            } else if (s.isApi30() && s.getDocumentFile() != null) {
                isoCacheStr.append(s.getDocumentFile().getUri().toString()).append("|");
            }
        }
        // Zone active : persiste les statuts isolés (préférences + fichier de cache) et
        // les transmet à la page des expirés.
        if (zoneOn) {
            SharedPreferences ex = ctx.getSharedPreferences("mifi_expired_pool", android.content.Context.MODE_PRIVATE);
            // commit() writes synchronously; this code runs on the worker thread, not the UI
            // thread.
            ex.edit().putString("image_paths", isoCacheStr.toString()).commit();
            try {
                java.io.File ef = new java.io.File(ctx.getCacheDir(), "mifi_exp_imgs.txt");
                java.io.FileOutputStream efos = new java.io.FileOutputStream(ef);
                efos.write(isoCacheStr.toString().getBytes());
                efos.close();
            } catch (Exception ignore) {}
            com.belvifen.whatsappstatuts.Fragments.ExpiredStatusFragment.setExpiredImages(
                    isolatedOut);
        }
        // Jours restants des expirés non téléchargés restés dans la liste.
        final Map<String, Long> dDM = new HashMap<>();
        if (!expiredNames.isEmpty()) {
            int dk = ExpirySettings.getDays(ctx);   // utiliser la durée ACTIVE
            for (Status s : outIds) {
                String n = safeName(s);
                if (!expiredNames.contains(n) || DownloadTracker.isDownloaded(ctx, n)) continue;
                try { dDM.put(n, StatusExpiryManager.getDaysLeft(ctx, n, dk)); } catch (Exception e) { /* ignoré */ }
            }
        }

        Log.e("EXPZ", expzId() + "tri | expireOn=" + ExpirySettings.isExpireOn(ctx) + " | zoneOn=" + zoneOn
                + " | expirés=" + expiredNames.size() + " | isolés=" + isolatedOut.size()
                + " | restent=" + outIds.size() + " | durée=" + (SystemClock.elapsedRealtime() - t0) + " ms");
        // Diagnostics only: at most five backup entries are logged. The counter keeps counting
        // past five but is never used.
        int restDiag = 0;
        for (Status s : outIds) {
            String n = safeName(s);
            String p = s.isApi30() && s.getDocumentFile() != null
                    ? s.getDocumentFile().getUri().toString()
                    : s.getFile() != null ? s.getFile().getAbsolutePath() : "";
            if (StatusExpiryManager.isBackup(ctx, p)) {
                if (restDiag < 5) Log.e("EXPZ", expzId() + "  RESTE (sauvegarde) " + n
                        + " | expiré=" + expiredNames.contains(n)
                        + " | téléchargé=" + DownloadTracker.isDownloaded(ctx, n));
                restDiag++;
            }
        }

        // The UI update and imagesList modification must always run on the main thread —
        // RecyclerView's adapter is not thread-safe from background threads.
        handler.post(() -> {
            // Génération périmée : un chargement plus récent a été lancé — on jette ces résultats.
            if (gen != loadGen) return;
            // Toggle de zone basculé pendant le balayage ⇒ données périmées : on relance
            // un chargement frais au lieu d'afficher/mettre en cache le résultat obsolète.
            if (isAdded() && getContext() != null
                    && (ExpirySettings.isZoneOn(ctx) != zoneOn || ExpirySettings.isExpireOn(ctx) != expireOn)) {
                getStatus();
                return;
            }
            // Publie les résultats calculés en arrière-plan, sur le thread UI.
            expiredDays = dDM;
            lastExpired.clear();
            lastExpired.addAll(expiredForSidebar);
            // isLoaded, lastExpired and expiredDays are updated even if the fragment has been
            // detached. The cache, the list and the views are updated only when it is still
            // attached.
            isLoaded = true;   
            if (!dDM.isEmpty() && isAdded() && getActivity() instanceof MainActivity) {
                com.belvifen.whatsappstatuts.Utils.ExpiredHintDialog.maybeShow(getActivity());
            }
            if (progressBar != null) progressBar.setVisibility(View.GONE);
            if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
            if (!isAdded() || getContext() == null) return;

            // The cache stores the final sorted list without the zone-hidden entries, separated by
            // ";;;". loadCacheSync shows this same list on the next start.
            StringBuilder cacheString = new StringBuilder();
            for (Status s : outIds) {
                try {
                    String p = s.isApi30() && s.getDocumentFile() != null
                            ? s.getDocumentFile().getUri().toString()
                            : s.getFile() != null ? s.getFile().getAbsolutePath() : "";
                    if (!p.isEmpty()) cacheString.append(p).append(";;;");
                } catch (Exception e) { /* skip unresolvable entries */ }
            }
            ctx.getSharedPreferences("WaCache", Context.MODE_PRIVATE)
                    .edit().putString("images_cache", cacheString.toString()).apply();

            // Update the adapter's display list.
            imagesList.clear();
            imagesList.addAll(outIds);
            Log.e("EXPZ", expzId() + "PUBLIÉ à l'écran : " + outIds.size() + " images");
            if (imageAdapter != null) {
                imageAdapter.notifyDataSetChanged();
                // The helper is handed to the adapter again after each full refresh.
                if (favHelper != null) imageAdapter.setFavHelper(favHelper);

            }
            OnboardingHelper.notifyContentLoaded(outIds.size());
            emptyStateHelper.show(outIds.isEmpty());

        });
    }



    private void showMessage() {
        // Vérification de sécurité
        if (!isAdded()) return;
        // Nettoyage des éléments de chargement et affichage de l'état vide
        if (progressBar != null) progressBar.setVisibility(View.GONE);
        if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
        emptyStateHelper.show(true);
        if (getActivity() != null) {
            OnboardingHelper.showWABusinessDialog(getActivity());
        }
    }

    /**
     * This runs only for non-subscribers, and only when one of the three flags is set. If
     * statut_expire_on was true, the edit reaches the listener registered in onViewCreated, which
     * reapplies the zone and starts a rescan.
     */
    private void enforceFreeRestrictions(Context ctx) {
        if (ctx == null || com.belvifen.whatsappstatuts.Utils.SubscriptionManager.isActive(ctx)) return;
        SharedPreferences prefs = ctx.getSharedPreferences("wa_statut_prefs", android.content.Context.MODE_PRIVATE);
        boolean needsCleanup = prefs.getBoolean("statut_expire_on", false)
                || prefs.getBoolean("show_hide_btn", false)
                || prefs.getBoolean("ghost_mode", false);
        if (needsCleanup) {
            prefs.edit()
                    .putBoolean("statut_expire_on", false)
                    .putBoolean("show_hide_btn", false)
                    .putBoolean("ghost_mode", false)
                    .apply();
            com.belvifen.whatsappstatuts.Utils.StatusExpiryManager.clearAllBackups(ctx);
        }
    }


    /**
     * Never returns null; a missing file or name gives "". Names serve as identity across lists,
     * so two different files with the same name count as one status.
     */
    private static String safeName(Status s) {
        if (s == null) return "";
        if (s.isApi30()) return s.getDocumentFile() == null ? "" : (s.getDocumentFile().getName() != null ? s.getDocumentFile().getName() : "");
        return s.getFile() == null ? "" : (s.getFile().getName() != null ? s.getFile().getName() : "");
    }


    /**
     * The FAB exists only for subscribers who have the feature enabled. Otherwise favHelper stays
     * null, and sortListAndPublish skips setFavHelper.
     */
    private void setupFavoritesFab(RelativeLayout imageContainer) {
        if (getActivity() == null) return;
if (!com.belvifen.whatsappstatuts.Utils.SubscriptionManager.isActive(getContext())) return;
        if (!FavoriteFabHelper.isEnabled(getContext()))return;


        favHelper = new FavoriteFabHelper(getActivity(), imageContainer);
        favHelper.setSelectionCallback((selected, hidden) -> {
            if (imageAdapter != null) imageAdapter.notifyDataSetChanged();
        });
        favHelper.attach();
        imageAdapter.setFavHelper(favHelper);
    }

    /**
     * Checks whether a given file name has been removed or hidden by the user.
     * Used during the WhatsApp directory scans, cache loading and merges;
     * excluded files are skipped.
     */
    private boolean isExcluded(Context ctx, String fileName) {
        try {
            return ExclusionTracker.isRemoved(ctx, fileName)
                    || ExclusionTracker.isHidden(ctx, fileName);
        } catch (Exception e) {
            return false;
        }
    }


}
