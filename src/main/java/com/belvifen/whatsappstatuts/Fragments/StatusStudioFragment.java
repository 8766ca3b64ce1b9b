/*
 * Shows the studio folders from StudioExport.readFolders in a two-column grid and handles the card
 * actions that StudioAdapter reports. The folders list in memory is the working copy. reload
 * rebuilds it from the stored JSON, and save writes it back under StudioExport.KEY_FOLDERS. While
 * saving, save also sets or cancels each folder's alarm. save runs on add, delete, onFolderUpdated
 * and onPause. A static weak reference lets reloadIfAlive refresh the instance whose view was
 * created last, without keeping that instance alive.
 */
package com.belvifen.whatsappstatuts.Fragments;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvifen.whatsappstatuts.Adapter.FolderDetailsAdapter;
import com.belvifen.whatsappstatuts.Adapter.StudioAdapter;
import com.belvifen.whatsappstatuts.Models.StudioFolder;
import com.belvifen.whatsappstatuts.R;
import com.belvifen.whatsappstatuts.StoryViewerActivity;
import com.belvifen.whatsappstatuts.Utils.Common;
import com.belvifen.whatsappstatuts.Utils.StatusRepeatReceiver;
import com.belvifen.whatsappstatuts.Utils.StudioExport;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Studio Statut : the folders StudioExport fills (prefs StudioPrefs/folders_data), each opened,
 * renamed, sent to WhatsApp in one share, and reminded by StatusRepeatReceiver when its 24 h
 * countdown ends with repeat on.
 */
public class StatusStudioFragment extends Fragment implements StudioAdapter.StudioActionListener {

    /** The instance on screen, reloaded when StudioExport adds to a folder. */
    private static WeakReference<StatusStudioFragment> alive = new WeakReference<>(null);

    /**
     * StudioAdapter is given this same list, so every add or remove must be followed by a notify
     * call on the adapter.
     */
    private final List<StudioFolder> folders = new ArrayList<>();
    private StudioAdapter adapter;

    /**
     * Does nothing when no instance is held, the instance was collected, or it is no longer added,
     * since reload calls requireContext.
     */
    public static void reloadIfAlive() {
        StatusStudioFragment f = alive.get();
        if (f != null && f.isAdded()) f.reload();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_status_studio, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView rv = view.findViewById(R.id.recyclerViewStudio);
        rv.setLayoutManager(new GridLayoutManager(getContext(), 2));
        adapter = new StudioAdapter(requireContext(), folders, this);
        rv.setAdapter(adapter);
        // The view created most recently takes the reference, and any older instance is dropped
        // from it.
        alive = new WeakReference<>(this);
        reload();
    }

    @Override
    public void onPause() {
        // Renames only change the folder in memory; they are kept here.
        save();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Recycling the cards stops their countdowns, which would otherwise outlive the screen.
        ((RecyclerView) requireView().findViewById(R.id.recyclerViewStudio)).setAdapter(null);
        super.onDestroyView();
    }

    private void reload() {
        // Rebuilds the list from storage, so in-memory edits that were not saved are lost.
        folders.clear();
        for (JSONObject o : StudioExport.readFolders(requireContext())) {
            List<String> images = new ArrayList<>();
            JSONArray imgs = o.optJSONArray("images");
            if (imgs != null) for (int j = 0; j < imgs.length(); j++) images.add(imgs.optString(j));
            // Missing keys fall back to defaults: name becomes "Dossier", repeat becomes false,
            // and id and expirationTimeMs become 0.
            StudioFolder f = new StudioFolder(o.optLong("id"), o.optString("name", "Dossier"),
                    images, o.optBoolean("repeat", false));
            f.setExpirationTimeMs(o.optLong("expirationTimeMs", 0L));
            folders.add(f);
        }
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /** Writes the folders back and keeps each reminder in step with its countdown. */
    private void save() {
        Context ctx = getContext();
        if (ctx == null) return;
        JSONArray arr = new JSONArray();
        try {
            for (StudioFolder f : folders) {
                arr.put(new JSONObject()
                        .put("id", f.getId())
                        .put("name", f.getName())
                        .put("repeat", f.isRepeat())
                        .put("expirationTimeMs", f.getExpirationTimeMs())
                        .put("images", new JSONArray(f.getImages())));
                // Runs for each folder while saving, so every save arms or cancels the alarm of
                // each folder.
                scheduleReminder(ctx, f);
            }
        } catch (Exception ignored) {}
        // commit writes synchronously, so the stored list is current as soon as save returns.
        ctx.getSharedPreferences(StudioExport.STUDIO_PREFS, Context.MODE_PRIVATE)
                .edit().putString(StudioExport.KEY_FOLDERS, arr.toString()).commit();
    }

    /**
     * The folder id, cast to int, is the request code. Each folder therefore has one alarm slot,
     * and FLAG_UPDATE_CURRENT replaces that slot's extras.
     */
    private static void scheduleReminder(Context ctx, StudioFolder f) {
        Intent intent = new Intent(ctx, StatusRepeatReceiver.class)
                .putExtra("folderName", f.getName())
                .putExtra("folderId", (int) f.getId());
        PendingIntent pi = PendingIntent.getBroadcast(ctx, (int) f.getId(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Only a folder with repeat on and a running countdown gets an alarm, set at its
        // expiration time. Any other folder has the pending alarm with the same request code
        // cancelled.
        if (f.isRepeat() && f.isCounting()) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, f.getExpirationTimeMs(), pi);
        } else {
            am.cancel(pi);
        }
    }

    // ── StudioAdapter.StudioActionListener ───────────────────────────────────

    @Override
    public void onAddFolderClicked() {
        // The new id is the current time, and the name counts from the list size, so with 2
        // folders the new one is "Dossier 3". Repeat starts off, so save cancels its alarm instead
        // of setting one.
        folders.add(new StudioFolder(System.currentTimeMillis(), "Dossier " + (folders.size() + 1),
                new ArrayList<>(), false));
        save();
        adapter.notifyItemInserted(folders.size() - 1);
    }

    @Override
    public void onFolderClicked(StudioFolder folder, int position) {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.layout_folder_details, null);
        ((TextView) v.findViewById(R.id.tvFolderDetailsTitle))
                .setText(folder.getName() + " — " + folder.getImages().size() + " média(s)");
        RecyclerView rv = v.findViewById(R.id.recyclerFolderDetails);
        rv.setLayoutManager(new GridLayoutManager(getContext(), 3));
        rv.setAdapter(new FolderDetailsAdapter(requireContext(), folder.getImages(),
                new FolderDetailsAdapter.MediaActionListener() {
                    @Override
                    public void onMediaClicked(int index) {
                        // The viewer receives a copy of every path in the folder and starts at the
                        // tapped index.
                        startActivity(new Intent(getContext(), StoryViewerActivity.class)
                                .putStringArrayListExtra("MEDIA_LIST", new ArrayList<>(folder.getImages()))
                                .putExtra("START_INDEX", index));
                    }

                    @Override
                    public void onSelectionChanged(int selectedCount) {}
                }));
        Dialog dialog = new Dialog(requireContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(v);
        dialog.show();
    }

    @Override
    public void onDeleteClicked(StudioFolder folder) {
        new AlertDialog.Builder(requireContext())
                .setTitle("Supprimer « " + folder.getName() + " » ?")
                .setMessage(folder.getImages().size() + " média(s) seront retirés du Studio.")
                .setPositiveButton("Supprimer", (d, w) -> {
                    // Repeat is turned off first, so scheduleReminder takes its cancel branch and
                    // no reminder fires for the deleted folder.
                    folder.setRepeat(false);
                    scheduleReminder(requireContext(), folder);
                    // The media files themselves are deleted, and the result of each delete is
                    // ignored.
                    for (String p : folder.getImages()) new File(p).delete();
                    folders.remove(folder);
                    save();
                    adapter.notifyDataSetChanged();
                })
                .setNegativeButton("Annuler", null)
                .show();
    }

    @Override
    public void onSendClicked(StudioFolder folder, boolean isRepeatMode) {
        ArrayList<Uri> uris = new ArrayList<>();
        String authority = requireContext().getPackageName() + ".fileprovider";
        for (String p : folder.getImages()) {
            File f = new File(p);
            // Paths whose file no longer exists are skipped. If none are left, the user sees
            // "Dossier vide" and nothing is shared.
            if (f.exists()) uris.add(FileProvider.getUriForFile(requireContext(), authority, f));
        }
        if (uris.isEmpty()) {
            Toast.makeText(getContext(), "Dossier vide", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE)
                .setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .setPackage(Common.MODE == Common.MODE_BUSINESS ? "com.whatsapp.w4b" : "com.whatsapp");
        try {
            startActivity(send);
        } catch (ActivityNotFoundException e) {
            // If that package has no matching activity, the package is cleared and a chooser is
            // shown with the same streams.
            startActivity(Intent.createChooser(send.setPackage(null), getString(R.string.share_chooser)));
        }
    }

    @Override
    public void onFolderUpdated() { save(); }

    @Override
    public void onTimerExpired(StudioFolder folder) {
        // Redraws every card so the expired folder shows its new state. Storage is not touched
        // until the next save.
        if (adapter != null) adapter.notifyDataSetChanged();
    }
}
