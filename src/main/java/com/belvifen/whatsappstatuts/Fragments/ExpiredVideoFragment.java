/*
 * Shows expired video statuses in a two-column grid, removes the ones that stop counting as
 * expired, and starts or stops video playback with the fragment's lifecycle. load fetches the
 * statuses and their days-left map on a background thread and then swaps them into the list that
 * the VideoAdapter displays. It runs on every resume and on every swipe-to-refresh. prune runs
 * once a second from poll between onResume and onPause, and after each change or removal the
 * adapter reports. Playback resumes in onResume and stops in onPause and in onDestroyView.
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

import com.belvifen.whatsappstatuts.Adapter.VideoAdapter;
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
 * Onglet « Vidéos » de la zone des expirés (reprise de la lecture au resume,
 * arrêt en pause) :
 *  1. le chargement part de {@link ExpiredStatusLoader} (statuts expirés) ;
 *  2. chaque seconde, la liste est « taillée » : les vidéos qui ne sont plus
 *     considérées comme expirées sont retirées.
 */
public class ExpiredVideoFragment extends Fragment {

    /**
     * This executor belongs to this class alone, so a video load can run at the same time as an
     * image load, while video loads queue one behind another.
     */
    private static final ExecutorService LOADER = Executors.newSingleThreadExecutor();

    /**
     * The VideoAdapter shares this instance, so it is cleared and refilled in place rather than
     * replaced.
     */
    private final List<Status> list = new ArrayList<>();
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private VideoAdapter adapter;
    private EmptyStateHelper emptyStateHelper;

    /**
     * Holds the days-left values of the last load, swapped in as a whole on the main thread.
     */
    private volatile Map<String, Long> daysMap = new HashMap<>();
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so that removeCallbacks can find and cancel it.
     */
    private final Runnable pruneNow = this::prune;
    /**
     * Repeats every 1000 ms until onPause removes it.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            prune();
            ui.postDelayed(this, 1000L);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Même layout que l'onglet Vidéos principal (RecyclerView + ProgressBar
        // + conteneur + message « aucune vidéo »).
        return inflater.inflate(R.layout.fragment_videos, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerViewVideo);
        progressBar = view.findViewById(R.id.prgressBarVideo);
        RelativeLayout videoContainer = view.findViewById(R.id.videos_container);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);

        emptyStateHelper = new EmptyStateHelper();
        emptyStateHelper.setup(videoContainer, view.findViewById(R.id.messageTextVideo), "Aucune vidéo expirée.");

        // Fond uni et coins supérieurs arrondis du conteneur.
        if (getContext() != null) {
            int bg = ContextCompat.getColor(getContext(), R.color.surface);
            swipeRefreshLayout.setBackgroundColor(bg);
            videoContainer.setBackgroundColor(bg);
            // With r equal to 28 dp, for example 84 px at density 3, the outline extends r pixels
            // below the bottom edge. This hides the lower corners and rounds only the top corners.
            final int r = (int) (28 * getResources().getDisplayMetrics().density);
            videoContainer.setOutlineProvider(new ViewOutlineProvider() {
                @Override public void getOutline(View v, Outline o) {
                    o.setRoundRect(0, 0, v.getWidth(), v.getHeight() + r, r);
                }
            });
            videoContainer.setClipToOutline(true);
            swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.brand_teal));
        }
        swipeRefreshLayout.setOnRefreshListener(this::load);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        adapter = new VideoAdapter(list, videoContainer);
        recyclerView.setAdapter(adapter);
        adapter.setExpiredZoneMode(true);

        // A prune follows every change or removal, including the ones prune causes itself; that
        // follow-up pass removes nothing and so stops the chain. Insertions do not trigger a
        // prune.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onChanged() { schedulePrune(); }
            @Override public void onItemRangeChanged(int positionStart, int itemCount) { schedulePrune(); }
            @Override public void onItemRangeChanged(int positionStart, int itemCount, Object payload) { schedulePrune(); }
            @Override public void onItemRangeRemoved(int positionStart, int itemCount) { schedulePrune(); }
        });
    }

    private void schedulePrune() {
        // Several notifications in one main-loop turn lead to a single prune.
        ui.removeCallbacks(pruneNow);
        ui.post(pruneNow);
    }

    /** Retire de l'affichage les vidéos qui ne sont plus expirées. */
    private void prune() {
        Context ctx = getContext();
        // Skips the work when the fragment is detached or the adapter is not yet created.
        if (ctx == null || !isAdded() || adapter == null) return;
        boolean removed = false;
        // Going backwards keeps the indices that are still unvisited stable while items are
        // removed, and each notifyItemRemoved refers to the position at the moment of removal.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (!ExpiredStatusLoader.isStillExpired(ctx, list.get(i))) {
                list.remove(i);
                adapter.notifyItemRemoved(i);
                removed = true;
            }
        }
        if (removed) {
            // This rebinds every remaining item because positions have shifted. The empty message
            // changes only if at least one video was removed.
            adapter.notifyItemRangeChanged(0, list.size());
            if (emptyStateHelper != null) emptyStateHelper.show(list.isEmpty());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        load();
        // Clearing first prevents a second poll loop when onResume runs again without an onPause
        // in between.
        ui.removeCallbacks(poll);
        ui.postDelayed(poll, 1000L);
        // Playback resumes after load has been started and the poll has been scheduled.
        if (adapter != null) adapter.resumePlayback();
    }

    @Override
    public void onPause() {
        super.onPause();
        ui.removeCallbacks(poll);
        // Stops the poll and playback together whenever the fragment leaves the foreground.
        if (adapter != null) adapter.stopPlayback();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Also stops playback when the view is torn down.
        if (adapter != null) adapter.stopPlayback();
    }

    private void load() {
        Context ctx = getContext();
        if (ctx == null || !isAdded()) return;
        // The worker only receives the application context.
        Context app = ctx.getApplicationContext();
        // The spinner is shown only on an empty grid; a reload otherwise keeps the current videos
        // on screen.
        if (list.isEmpty() && progressBar != null) progressBar.setVisibility(View.VISIBLE);
        if (emptyStateHelper != null) emptyStateHelper.show(false);

        LOADER.execute(() -> {
            // Called with true here and with false in the image tab.
            List<Status> results = ExpiredStatusLoader.load(app, true);
            Map<String, Long> reports = ExpiredStatusLoader.daysLeftMap(app, results);

            new Handler(Looper.getMainLooper()).post(() -> {
                // Results that arrive after the view is gone are ignored.
                if (!isAdded() || getView() == null) return;
                daysMap = reports;
                list.clear();
                list.addAll(results);
                // This fires onChanged, which schedules a prune right away, so videos that lapsed
                // during loading are removed at once.
                if (adapter != null) adapter.notifyDataSetChanged();
                if (progressBar != null) progressBar.setVisibility(View.GONE);
                if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
                if (emptyStateHelper != null) emptyStateHelper.show(list.isEmpty());
            });
        });
    }
}
