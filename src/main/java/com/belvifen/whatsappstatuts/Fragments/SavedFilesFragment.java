/*
 * Lists the files of the saved-status folder under public Downloads in a two-column grid, newest
 * first. loadFiles scans that folder on a background thread and posts the result to the main
 * thread. There it refills the shared savedList, refreshes the adapter and switches the empty
 * state. A scan runs on each resume, on pull-to-refresh and on each REFRESH_STATUS_LIST local
 * broadcast. The receiver is registered in onViewCreated and unregistered in onDestroyView, so it
 * only reacts while the view exists.
 */
package com.belvifen.whatsappstatuts.Fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belvifen.whatsappstatuts.Adapter.FilesAdapter;
import com.belvifen.whatsappstatuts.Models.Status;
import com.belvifen.whatsappstatuts.R;
import com.belvifen.whatsappstatuts.Utils.EmptyStateHelper;
import com.belvifen.whatsappstatuts.Utils.TousStatusManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Third tab: the statuses saved into Download/Tous status, newest first.
 */
public class SavedFilesFragment extends Fragment {

    /**
     * The adapter is built over this same list object, so it is changed only on the main thread
     * and each change is followed by a notify call.
     */
    private final List<Status> savedList = new ArrayList<>();
    private FilesAdapter adapter;
    private SwipeRefreshLayout swipe;
    private ProgressBar progressBar;
    private EmptyStateHelper emptyStateHelper;

    /** Download all and the clean-up send REFRESH_STATUS_LIST when they change the folder. */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) { loadFiles(); }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_saved_files, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerViewFiles);
        swipe = view.findViewById(R.id.swipeRefreshLayoutFiles);
        progressBar = view.findViewById(R.id.progressBar);

        emptyStateHelper = new EmptyStateHelper();
        emptyStateHelper.setup((ViewGroup) view, view.findViewById(R.id.no_files_found),
                "Aucun statut enregistré.");

        swipe.setOnRefreshListener(this::loadFiles);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        adapter = new FilesAdapter(savedList, null);
        recyclerView.setAdapter(adapter);

        LocalBroadcastManager.getInstance(requireContext())
                .registerReceiver(refreshReceiver, new IntentFilter("REFRESH_STATUS_LIST"));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The tab is resumed when it is shown, so a status saved from another tab appears.
        loadFiles();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(refreshReceiver);
    }

    private void loadFiles() {
        File folder = new File(Environment.getExternalStorageDirectory(),
                Environment.DIRECTORY_DOWNLOADS + "/" + TousStatusManager.FOLDER_NAME);
        // Listing and sorting run off the main thread, and each call gets its own single-thread
        // executor.
        Executors.newSingleThreadExecutor().execute(() -> {
            List<Status> found = new ArrayList<>();
            // Only regular files are kept. listFiles returns null when the folder is missing or
            // unreadable, which leaves found empty and shows the empty state.
            File[] files = folder.listFiles(File::isFile);
            if (files != null) {
                // Sorts by modification time, newest first: because b is compared before a, a file
                // modified at 2000 ms comes before one modified at 1000 ms.
                Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
                for (File f : files) found.add(new Status(f, f.getName(), f.getAbsolutePath()));
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                // The fragment may have been detached while the scan ran, and adapter is null
                // before onViewCreated, so the result is dropped in either case.
                if (!isAdded() || adapter == null) return;
                // The list is refilled in place because the adapter holds this exact list object.
                savedList.clear();
                savedList.addAll(found);
                adapter.notifyDataSetChanged();
                // Nothing in this class shows the progress bar again, so it stays hidden after the
                // first finished load.
                progressBar.setVisibility(View.GONE);
                swipe.setRefreshing(false);
                emptyStateHelper.show(found.isEmpty());
            });
        });
    }
}
