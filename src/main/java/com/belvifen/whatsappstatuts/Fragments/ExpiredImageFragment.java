/*
 * Shows expired image statuses in a two-column grid and keeps removing the ones that no longer
 * count as expired. Each resume and each swipe-to-refresh runs load. It fetches the statuses and
 * their days-left map on a background thread, then on the main thread replaces the list that the
 * ImageAdapter displays. prune walks that list and drops entries that
 * ExpiredStatusLoader.isStillExpired rejects. It runs once a second through poll between onResume
 * and onPause, and again after every change or removal the adapter reports. This class touches the
 * list only on the main thread.
 */
package com.belvifen.whatsappstatuts.Fragments;

import android.content.Context;
import android.graphics.Outline;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belvifen.whatsappstatuts.Adapter.ImageAdapter;
import com.belvifen.whatsappstatuts.Models.Status;
import com.belvifen.whatsappstatuts.R;
import com.belvifen.whatsappstatuts.Utils.EmptyStateHelper;
import com.belvifen.whatsappstatuts.Utils.ExpiredStatusLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Onglet « Images » de la zone des expirés : grille de 2 colonnes alimentée
 * par {@link ExpiredStatusLoader}, avec l'adaptateur en mode zone des expirés.
 *
 * Chaque seconde, la liste est « taillée » : les éléments qui ne sont plus
 * considérés comme expirés par {@link ExpiredStatusLoader} sont retirés.
 */
public class ExpiredImageFragment extends Fragment {

    /**
     * Static, so every instance of this class shares one worker thread: loads run one at a time in
     * the order they were submitted, and a quick refresh after a resume queues behind the first
     * load.
     */
    private static final ExecutorService LOADER = Executors.newSingleThreadExecutor();

    /**
     * The adapter gets this same list instance, so the list must be changed in place and never
     * reassigned, or the grid would keep showing the old entries.
     */
    private final List<Status> list = new ArrayList<>();
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ImageAdapter adapter;
    private EmptyStateHelper emptyStateHelper;

    /**
     * Replaced as a whole on the main thread after each load, never modified in place; volatile
     * makes the new map visible to other threads.
     */
    private volatile Map<String, Long> daysMap = new HashMap<>();
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so schedulePrune can cancel a pending prune by identity before
     * it posts a new one.
     */
    private final Runnable pruneNow = this::prune;
    /**
     * Reposts itself after each run, making a one-second loop that only removeCallbacks(poll) can
     * stop.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            prune();
            ui.postDelayed(this, 1000L);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Même layout que l'onglet Images principal (RecyclerView + ProgressBar
        // + conteneur + message « aucune image »).
        return inflater.inflate(R.layout.fragment_images, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerViewImage);
        progressBar = view.findViewById(R.id.prgressBarImage);
        RelativeLayout imageContainer = view.findViewById(R.id.image_container);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);

        emptyStateHelper = new EmptyStateHelper();
        emptyStateHelper.setup(imageContainer, view.findViewById(R.id.messageTextImage), "Aucune image expirée.");

        // Fond uni et coins supérieurs arrondis du conteneur.
        if (getContext() != null) {
            int bg = ContextCompat.getColor(getContext(), R.color.surface);
            swipeRefreshLayout.setBackgroundColor(bg);
            imageContainer.setBackgroundColor(bg);
            // Converts 28 dp to pixels, for example 56 px at density 2.
            final int r = (int) (28 * getResources().getDisplayMetrics().density);
            imageContainer.setOutlineProvider(new ViewOutlineProvider() {
                @Override public void getOutline(View v, Outline o) {
                    // The rectangle reaches r pixels below the view, so the two bottom corners
                    // fall outside it and only the top corners look rounded once clipToOutline is
                    // set.
                    o.setRoundRect(0, 0, v.getWidth(), v.getHeight() + r, r);
                }
            });
            imageContainer.setClipToOutline(true);
            swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.brand_teal));
        }
        // A pull reloads from scratch; the refresh indicator is turned off in load's main-thread
        // callback.
        swipeRefreshLayout.setOnRefreshListener(this::load);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        adapter = new ImageAdapter(list, imageContainer);
        recyclerView.setAdapter(adapter);
        adapter.setExpiredZoneMode(true);

        // Every change or removal the adapter reports triggers a prune. Insertions are not
        // observed. prune's own notify calls fire this observer again, but that second pass finds
        // nothing to remove and sends no notifications, so the cycle ends after one extra pass.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onChanged() { schedulePrune(); }
            @Override public void onItemRangeChanged(int positionStart, int itemCount) { schedulePrune(); }
            @Override public void onItemRangeChanged(int positionStart, int itemCount, Object payload) { schedulePrune(); }
            @Override public void onItemRangeRemoved(int positionStart, int itemCount) { schedulePrune(); }
        });
    }

    private void schedulePrune() {
        // Cancelling before posting merges several notifications in the same main-loop turn into a
        // single prune.
        ui.removeCallbacks(pruneNow);
        ui.post(pruneNow);
    }

    /** Retire de l'affichage les statuts qui ne sont plus expirés. */
    private void prune() {
        Context ctx = getContext();
        // Poll or observer callbacks can still arrive after the fragment is detached or before the
        // adapter exists; in either case nothing is done.
        if (ctx == null || !isAdded() || adapter == null) return;
        boolean removed = false;
        // Iterating from the end keeps the indices still to be visited valid after a removal. For
        // example, with three items where items 0 and 2 have lapsed, notifyItemRemoved is called
        // with 2 and then 0, and each position is correct when it is sent.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (!ExpiredStatusLoader.isStillExpired(ctx, list.get(i))) {
                list.remove(i);
                adapter.notifyItemRemoved(i);
                removed = true;
            }
        }
        if (removed) {
            // The remaining items have shifted positions, so all of them are rebound. The empty
            // message is updated only when something was removed.
            adapter.notifyItemRangeChanged(0, list.size());
            if (emptyStateHelper != null) emptyStateHelper.show(list.isEmpty());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Chargement immédiat des expirés + « taille » par seconde.
        load();
        // Removing first means that repeated resumes never start two poll loops.
        ui.removeCallbacks(poll);
        ui.postDelayed(poll, 1000L);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the per-second loop while the fragment is not in the foreground; the next onResume
        // reloads and restarts it.
        ui.removeCallbacks(poll);
    }

    private void load() {
        Context ctx = getContext();
        if (ctx == null || !isAdded()) return;
        // Only the application context goes to the background task, so the loader never receives
        // the activity context.
        Context app = ctx.getApplicationContext();
        // The spinner appears only when the grid is empty; a refresh keeps the current images
        // visible until the results arrive.
        if (list.isEmpty() && progressBar != null) progressBar.setVisibility(View.VISIBLE);
        if (emptyStateHelper != null) emptyStateHelper.show(false);

        LOADER.execute(() -> {
            // Called with false here and with true in the video tab. daysLeftMap is computed on
            // the same worker thread, after the load.
            List<Status> results = ExpiredStatusLoader.load(app, false);
            // Jours restants calculés hors du thread UI.
            Map<String, Long> reports = ExpiredStatusLoader.daysLeftMap(app, results);

            new Handler(Looper.getMainLooper()).post(() -> {
                // The view may have been destroyed while the load was running; in that case the
                // results are dropped.
                if (!isAdded() || getView() == null) return;
                daysMap = reports;
                list.clear();
                list.addAll(results);
                // notifyDataSetChanged fires the observer's onChanged, so a prune follows right
                // after the load and removes anything that has already stopped being expired.
                if (adapter != null) adapter.notifyDataSetChanged();
                if (progressBar != null) progressBar.setVisibility(View.GONE);
                if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
                if (emptyStateHelper != null) emptyStateHelper.show(list.isEmpty());
            });
        });
    }
}
