package com.belvifen.whatsappstatuts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.belvifen.whatsappstatuts.Adapter.PageAdapter;
import com.belvifen.whatsappstatuts.Fragments.ImageFragment;
import com.belvifen.whatsappstatuts.Fragments.VideoFragment;
import com.belvifen.whatsappstatuts.Models.Status;
import com.belvifen.whatsappstatuts.Utils.AdGateManager;
import com.belvifen.whatsappstatuts.Utils.AppDialogManager;
import com.belvifen.whatsappstatuts.Utils.Common;
import com.belvifen.whatsappstatuts.Utils.GhostModeHelper;
import com.belvifen.whatsappstatuts.Utils.GhostRevealManager;
import com.belvifen.whatsappstatuts.Utils.MenuHelper;
import com.belvifen.whatsappstatuts.Utils.OnboardingHelper;
import com.belvifen.whatsappstatuts.Utils.PushMessageHelper;
import com.belvifen.whatsappstatuts.Utils.StatusLocator;
import com.belvifen.whatsappstatuts.Utils.SubscriptionManager;
import com.belvifen.whatsappstatuts.Utils.SubscriptionValidator;
import com.belvifen.whatsappstatuts.Utils.TabOverflowHelper;
import com.belvifen.whatsappstatuts.Utils.TousStatusManager;
import com.belvifen.whatsappstatuts.Utils.VocalLibrary;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Launcher: the image, video and saved-file tabs, the status folder access and the start-up
 * checks.
 */
public class MainActivity extends AppCompatActivity implements StatusLocator.PickerLauncher {

    /** When true, a plain tap in the tabs starts multi-select as a long press does. */
    public static boolean isMultiSelectGloballyEnabled = false;

    private ActivityResultLauncher<Intent> treePicker;

    /** Sent by download all and the clean-up once they have changed the files. */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) { reloadTabs(); }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout's toolbar stands in for the theme's action bar.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        Common.loadMode(this);
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbarMainActivity));

        treePicker = registerTreePicker(this, this::reloadTabs);

        ViewPager pager = findViewById(R.id.viewPager);
        TabLayout tabs = findViewById(R.id.tabLayout);
        pager.setAdapter(new PageAdapter(getSupportFragmentManager(), 3));
        tabs.setupWithViewPager(pager);
        int[] titles = {R.string.tab_images, R.string.tab_videos, R.string.tab_saved};
        for (int i = 0; i < titles.length; i++) tabs.getTabAt(i).setText(titles[i]);
        TabOverflowHelper.setup(tabs, pager, this);

        LocalBroadcastManager.getInstance(this)
                .registerReceiver(refreshReceiver, new IntentFilter("REFRESH_STATUS_LIST"));

        // A first install enters onboarding mode; the check then leaves it.
        SubscriptionValidator.detectAndCleanReinstall(this);
        OnboardingHelper.check(this);
        if (Common.hasAccess(this)) {
            SubscriptionValidator.checkOnStartup(this, this::showSubscriptionEnded);
            PushMessageHelper.fetchAndCache(this, this::showPushMessage);
        } else {
            // A folder found recreates this screen, whose start then does the checks above.
            StatusLocator.smartSearch(this, this);
        }
        // From the next start on, the stored code is checked.
        getSharedPreferences("onboarding_prefs", MODE_PRIVATE)
                .edit().putBoolean("first_launch_done", true).apply();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    @Override
    public void launchPicker(Intent intent) { treePicker.launch(intent); }

    /** The system tree picker: a folder picked is kept, with its permission, for the current mode. */
    static ActivityResultLauncher<Intent> registerTreePicker(ComponentActivity activity, Runnable onKept) {
        return activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            Uri tree = result.getData() == null ? null : result.getData().getData();
            if (result.getResultCode() != RESULT_OK || tree == null) return;
            activity.getContentResolver().takePersistableUriPermission(tree,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            Common.saveGrantedUri(activity, tree);
            onKept.run();
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        MenuHelper.applyPremiumVisibility(menu, this, R.id.menu_hiddenFiles, R.id.menu_waDirect, R.id.menu_expiredZone);
        // The green icon: an ad watched for 10 minutes without ads, which subscribers have anyway.
        menu.findItem(R.id.menu_adUnlock).setVisible(!SubscriptionManager.isActive(this));
        menu.findItem(R.id.menu_switchWhatsapp).setTitle(
                Common.MODE == Common.MODE_BUSINESS ? R.string.menu_switch_wa : R.string.menu_switch_wab);
        // The two screens pinned in the settings; the second is the subscribers'.
        menu.findItem(R.id.menu_shortcut1).setTitle("📌 " + SettingsActivity.screenLabel(SettingsActivity.shortcut(this, 1)));
        menu.findItem(R.id.menu_shortcut2).setTitle("📌 " + SettingsActivity.screenLabel(SettingsActivity.shortcut(this, 2)))
                .setVisible(SubscriptionManager.isActive(this));
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ghost mode is the subscribers' and follows the settings each time the menu opens.
        menu.findItem(R.id.menu_ghostViewer).setVisible(SubscriptionManager.isActive(this) && GhostModeHelper.isEnabled(this));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_downloadAll) TousStatusManager.showDownloadAllDialog(this);
        else if (id == R.id.menu_adUnlock) AdGateManager.showTenMinDialog(this, this, () -> AdGateManager.resetCount(this));
        else if (id == R.id.menu_viewDownloads) startActivity(new Intent(this, TousTelechargesActivity.class));
        else if (id == R.id.menu_clearTousStatus) TousStatusManager.showClearDialog(this);
        else if (id == R.id.menu_switchWhatsapp) switchWhatsApp();
        else if (id == R.id.menu_changeFolder) changeFolder();
        else if (id == R.id.menu_waDirect) startActivity(new Intent(this, WaDirectActivity.class));
        else if (id == R.id.menu_quote_generator) startActivity(new Intent(this, QuoteGeneratorActivity.class));
        else if (id == R.id.menu_hiddenFiles) openScreen("fichiers_caches");
        else if (id == R.id.menu_ghostViewer) openGhostViewer();
        else if (id == R.id.menu_favorites) openScreen("favoris");
        else if (id == R.id.menu_expiredZone) openScreen("zone_expires");
        else if (id == R.id.menu_videoMerge) startActivity(new Intent(this, VideoMergeActivity.class));
        else if (id == R.id.menu_videoPlus) openScreen("video_magique_fusion");
        else if (id == R.id.menu_audioFusion) openScreen("audio_fusion");
        else if (id == R.id.menu_vocalLibrary) VocalLibrary.show(this);
        else if (id == R.id.menu_story_creator) openScreen("studio_statut");
        else if (id == R.id.menu_shortcut1) openShortcut(SettingsActivity.shortcut(this, 1));
        else if (id == R.id.menu_shortcut2) openShortcut(SettingsActivity.shortcut(this, 2));
        else if (id == R.id.menu_settings) startActivity(new Intent(this, SettingsActivity.class));
        else if (id == R.id.menu_offre) startActivity(new Intent(this, OffreActivity.class));
        else return super.onOptionsItemSelected(item);
        return true;
    }

    /** The stored code was refused at start: the app is free again. */
    private void showSubscriptionEnded() {
        // A recreated screen (the folder search recreates it) has no window left for the dialog.
        if (isDestroyed()) return;
        new AlertDialog.Builder(this)
                .setTitle(R.string.settings_sub_deactivate_title)
                .setMessage(R.string.settings_sub_invalid)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (d, w) -> recreate())
                .show();
    }

    /** The server's message: a blocking one first, which can't be closed, else the next dialog one. */
    private void showPushMessage() {
        if (isFinishing() || isDestroyed()) return;
        JsonObject blocking = PushMessageHelper.getBlockingMessage(this);
        JsonObject msg = blocking != null ? blocking : PushMessageHelper.getNextDialogMessage(this);
        if (msg == null) return;
        String id = field(msg, "id");
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle(field(msg, "title"))
                .setMessage(field(msg, "content"))
                .setCancelable(blocking == null);
        if (blocking == null) {
            dialog.setPositiveButton(R.string.ok, null)
                    .setNegativeButton("Ne plus afficher", (d, w) -> PushMessageHelper.markHidden(this, id));
        }
        AppDialogManager.show(this, dialog.create());
        PushMessageHelper.markShown(this, id);
    }

    private static String field(JsonObject msg, String key) {
        return msg.has(key) && !msg.get(key).isJsonNull() ? msg.get(key).getAsString() : "";
    }

    /**
     * A shortcut opens its screen, or the offer for a free user where the screen is the subscribers';
     * the saved statuses are this screen's third tab.
     */
    private void openShortcut(String key) {
        boolean locked = SettingsActivity.SUBSCRIBER_SCREENS.contains(key) && !SubscriptionManager.isActive(this);
        if (locked) startActivity(new Intent(this, OffreActivity.class));
        else if ("statuts_enregistres".equals(key)) ((ViewPager) findViewById(R.id.viewPager)).setCurrentItem(2);
        else openScreen(key);
    }

    /** The status folder's statuses, newest first, hidden and removed ones left out; the pick opens in the ghost viewer. */
    private void openGhostViewer() {
        GhostRevealManager.loadAll(this, new GhostRevealManager.Callback() {
            @Override
            public void onResult(List<Status> images, List<Status> videos) {
                if (isFinishing() || isDestroyed()) return;
                List<Status> all = new ArrayList<>(images);
                all.addAll(videos);
                all.sort((x, y) -> Long.compare(y.getLastModified(), x.getLastModified()));
                String[] names = new String[all.size()];
                for (int i = 0; i < names.length; i++) names[i] = (all.get(i).isVideo() ? "🎬 " : "🖼 ") + all.get(i).getTitle();
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("👻 Mode fantôme")
                        .setItems(names, (d, w) -> GhostModeHelper.launch(MainActivity.this, all.get(w), all.get(w).isVideo()))
                        .show();
            }

            @Override
            public void onError(String message) {
                Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** One of IsolatedActivity's screens. */
    private void openScreen(String key) {
        startActivity(new Intent(this, IsolatedActivity.class).putExtra("fragment_key", key));
    }

    /** The tabs follow the other WhatsApp's status folder, searched for if it has none yet. */
    private void switchWhatsApp() {
        Common.setMode(this, Common.MODE == Common.MODE_BUSINESS ? Common.MODE_NORMAL : Common.MODE_BUSINESS);
        Toast.makeText(this, "Mode " + Common.getModeLabel() + " activé", Toast.LENGTH_SHORT).show();
        invalidateOptionsMenu();
        if (Common.hasAccess(this)) reloadTabs();
        else StatusLocator.smartSearch(this, this);
    }

    /** Another status folder: picked in the system tree picker on Android 10+, else searched. */
    private void changeFolder() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) launchPicker(StatusLocator.buildPreNavigatedIntent(this));
        else StatusLocator.smartSearch(this, this);
    }

    /** Reloads the image and video tabs from the current status folder; their counts start again. */
    private void reloadTabs() {
        OnboardingHelper.resetContentState();
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof ImageFragment) ((ImageFragment) f).forceReload();
            else if (f instanceof VideoFragment) ((VideoFragment) f).forceReload();
        }
    }

    /** No ad for subscribers, nor while a watched ad's unlock lasts. */
    public static boolean isAdFreeActive(Context context) {
        return SubscriptionManager.isActive(context) || AdGateManager.isUnlockActive(context);
    }

    /** The ad before a download all (ads are simulated by AdGateManager): the action runs once it is watched. */
    public void showInterstitialAd(Runnable onDone) {
        AdGateManager.checkForDownloadAll(this, this, onDone);
    }

    /** Subscribers' single downloads show no ad: the download runs at once. */
    public void requestSingleDownloadAdCheck(Runnable onAllowed) {
        if (onAllowed != null) onAllowed.run();
    }
}
