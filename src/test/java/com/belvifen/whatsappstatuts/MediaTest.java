/*
 * Robolectric tests of the media tools: merging two videos, the Video+ list of exports, the audio
 * list, the studio player and its background service. Robolectric has no real codecs, so
 * ShadowMediaExtractor and ShadowMediaPlayer are told in advance what each path holds, or that it
 * fails to read. File pickers are answered with receiveResult and file URIs. Results are checked
 * on disk in the app's external folders and through toasts, share intents and the started service.
 */
package com.belvifen.whatsappstatuts;

import static com.belvifen.whatsappstatuts.MainActivityTest.start;
import static com.belvifen.whatsappstatuts.ScreensTest.open;
import static com.belvifen.whatsappstatuts.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvifen.whatsappstatuts.Utils.VocalPlaybackService;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Video merge, Video+ and the audio screens. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /** The device's media framework: what MediaExtractor finds in a video file. */
    private static void videoFacts(String path) {
        // Each file gets a 720x1280 AVC track of 6000 bytes and a 44.1 kHz stereo AAC track of
        // 2000 bytes; the merge test's expected output length comes from these sizes.
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 720, 1280);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), video, new byte[6000]);
        MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), audio, new byte[2000]);
    }

    private static File pick(Activity merge, String button, File video) {
        tap(merge.getWindow().getDecorView(), button);
        // Taps the button, then answers the ACTION_OPEN_DOCUMENT request it started with a file
        // URI.
        Intent picker = shadowOf(merge).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(merge).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        return video;
    }

    private File exports() {
        return new File(ctx.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "MifiStatut_Export");
    }

    @Test
    public void mergeWritesTheTwoVideosIntoTheExportFolder() throws Exception {
        image(statusDir(), "m.jpg");
        File a = bytes(ctx.getCacheDir(), "a.mp4", 20000);
        File b = bytes(ctx.getCacheDir(), "b.mp4", 20000);
        MainActivity main = start();
        shadowOf(main).clickMenuItem(R.id.menu_videoMerge);
        ActivityController<VideoMergeActivity> screen =
                Robolectric.buildActivity(VideoMergeActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        VideoMergeActivity merge = screen.get();
        // The facts are tied to video_a.mp4 and video_b.mp4 in the screen's cache dir, not to a
        // and b, because the test expects the screen to read those paths after picking.
        videoFacts(new File(merge.getCacheDir(), "video_a.mp4").getAbsolutePath());
        videoFacts(new File(merge.getCacheDir(), "video_b.mp4").getAbsolutePath());
        // A video that can't be read is said, and its slot stays empty.
        pick(merge, "Choisir la vidéo 2", new File(ctx.getCacheDir(), "absent.mp4"));
        // absent.mp4 does not exist, so reading it fails and the screen must say so.
        waitFor(() -> "❌ Impossible de lire cette vidéo".equals(ShadowToast.getTextOfLatestToast()));
        pick(merge, "Choisir la vidéo 1", a);
        pick(merge, "Choisir la vidéo 2", b);
        // Both slots are filled once two lines start with the "✅ Vidéo" mark.
        waitFor(() -> find(merge.getWindow().getDecorView(), TextView.class).stream()
                .filter(t -> t.getText().toString().startsWith("✅ Vidéo")).count() == 2);
        find(merge.getWindow().getDecorView(), RadioButton.class).stream()
                .filter(r -> r.getText().toString().startsWith("Lueur")).findFirst().get().setChecked(true);
        tap(merge.getWindow().getDecorView(), "🚀 Lancer la Création");
        // A rotation during the merge keeps the screen and its progress.
        android.content.res.Configuration land = new android.content.res.Configuration(merge.getResources().getConfiguration());
        land.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        // The change is delivered through the controller; assertSame shows the screen handled it
        // without being recreated.
        screen.configurationChange(land);
        assertSame(merge, screen.get());
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("🎉 Fichier exporté avec succès !"));
        File[] out = exports().listFiles();
        assertEquals(1, out.length);
        // The success toast ends with the exported file's full path.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(out[0].getAbsolutePath()));
        // Both videos' samples, copied without re-encoding.
        assertEquals(2 * (6000 + 2000), out[0].length());
    }

    @Test
    public void videoPlusListsMergesPlaysSharesAndDeletes() throws Exception {
        exports().mkdirs();
        // One merged file in the export folder is the whole list for Video+.
        File merged = bytes(exports(), "mifistatut_final_1.mp4", 30000);
        image(statusDir(), "v.jpg");
        Activity plus = open(start(), R.id.menu_videoPlus, IsolatedActivity.class);
        RecyclerView rv = find(plus.getWindow().getDecorView(), RecyclerView.class).get(0);
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        settle();
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        Dialog player = ShadowDialog.getLatestDialog();
        assertNotNull(player.findViewById(R.id.video_full));
        // The expected URI uses the provider authority, which differs from the quote generator's
        // fileprovider.
        Uri provided = androidx.core.content.FileProvider.getUriForFile(ctx, "com.belvifen.whatsappstatuts.provider", merged);
        player.findViewById(R.id.btnIslandShareVideo).performClick();
        assertEquals(provided, sharedStream(plus));
        player.dismiss();

        rv.findViewHolderForAdapterPosition(0).itemView.findViewWithTag("share_btn").performClick();
        // The row's share button starts a chooser; its EXTRA_INTENT shares the same URI typed as
        // video/mp4.
        Intent share = shadowOf(plus).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/mp4", share.getType());
        assertEquals(provided, share.getParcelableExtra(Intent.EXTRA_STREAM));

        rv.findViewHolderForAdapterPosition(0).itemView.findViewWithTag("del_btn").performClick();
        // button1 is the confirm dialog's positive button; after it the file is gone from disk.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        settle();
        assertFalse(merged.exists());
    }

    @Test
    public void audioScreensListPlayAndPlayInTheBackground() throws Exception {
        File music = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "MifiStatut_Audio");
        music.mkdirs();
        File voice = bytes(music, "voix.mp3", 5000);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(60_000, 0));
        File broken = bytes(music, "zzz.mp3", 5000);
        // One minute older, the unreadable file sorts second, so it is row 1.
        broken.setLastModified(voice.lastModified() - 60_000);
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken.getAbsolutePath()), new java.io.IOException("illisible"));
        // As on a phone, a player used in the wrong state throws.
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        image(statusDir(), "w.jpg");
        MainActivity main = start();

        shadowOf(main).clickMenuItem(R.id.menu_vocalLibrary);
        // The library title counts both files, the unreadable one included.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && find(latestDialog(), TextView.class).stream()
                .anyMatch(t -> t.getText().toString().equals("🎵  Mes vocaux  (2)")));
        ShadowDialog.getLatestDialog().dismiss();

        Activity audio = open(main, R.id.menu_audioFusion, IsolatedActivity.class);
        RecyclerView rv = find(audio.getWindow().getDecorView(), RecyclerView.class).get(0);
        waitFor(() -> rv.getAdapter().getItemCount() == 2);
        settle();
        // Playing row 0 must turn its button into the pause sign.
        tap(rv.findViewHolderForAdapterPosition(0).itemView, "▶");
        settle();
        assertEquals("⏸", ((TextView) find(rv.findViewHolderForAdapterPosition(0).itemView, TextView.class).stream()
                .filter(t -> t.getText().toString().equals("⏸")).findFirst().get()).getText().toString());
        // A track that can't be read leaves no half-loaded player for the mini-player's play.
        tap(rv.findViewHolderForAdapterPosition(1).itemView, "▶");
        assertEquals("Impossible de lire.", ShadowToast.getTextOfLatestToast());
        settle();
        // Pausing from the mini-player; with ASSERT set, a player left in a bad state would throw
        // here.
        tap(audio.getWindow().getDecorView(), "⏸");

        tap(audio.getWindow().getDecorView(), "🎵  Lecteur Studio");
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && !find(latestDialog(), WebView.class).isEmpty());
        WebView page = find(latestDialog(), WebView.class).get(0);
        // The page's "Arrière-plan" button calls the bridge; the WebView's script engine is the device's.
        Object bridge = shadowOf(page).getJavascriptInterface("AudioBridge");
        Method background = bridge.getClass().getMethod("background", boolean.class);
        background.setAccessible(true);
        background.invoke(bridge, true);
        settle();
        // Switching to background must start VocalPlaybackService.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(VocalPlaybackService.class.getName(), service.getComponent().getClassName());
        ServiceController<VocalPlaybackService> running =
                Robolectric.buildService(VocalPlaybackService.class, service).create().startCommand(0, 1);
        assertNotNull(shadowOf(running.get()).getLastForegroundNotification());
        running.destroy();   // a foreground service left running brings the test JVM down
    }
}
