/*
 * Copies the status files from -Dstatuses into the test status folder, starts the Backend with its
 * message set, and launches the app's launcher activity under Robolectric. It then prints the
 * visible view tree, and that of any dialog the activity is showing, together with any activity
 * started for a result. Finally it renders the screen, with the dialog drawn on top, into a
 * 1080×1920 PNG.
 */
package com.belvifen.whatsappstatuts;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.Backend;

/**
 * The start command (see README): launches the manifest's launcher activity under Robolectric with
 * the status files of -Dstatuses=DIR and the backend stand-in (stubs/backend), prints what the
 * screen shows and writes -Dscreenshot=FILE.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Defaults to the current directory when -Dstatuses is not given.
        File from = new File(System.getProperty("statuses", "."));
        // Only regular files are copied, and listFiles returns null when the path is not a
        // directory, hence the check below.
        File[] files = from.listFiles(File::isFile);
        File statuses = TestSupport.statusDir();
        if (files != null) {
            for (File f : files) {
                Files.copy(f.toPath(), new File(statuses, f.getName()).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Backend backend = Backend.start(Backend.MESSAGES);
        Context ctx = RuntimeEnvironment.getApplication();
        TestSupport.primaryVolume(ctx);
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        org.robolectric.android.controller.ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(cls, launch).setup();
        // Calls TestSupport.settle six times before reading the activity.
        for (int i = 0; i < 6; i++) TestSupport.settle();
        Activity activity = controller.get();

        // The screen, then the dialog on top of it if any (a recreated screen's dialogs went with it).
        View screen = activity.getWindow().getDecorView();
        View dialog = null;
        // If several dialogs of this activity are showing, the last one in the list wins.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && owner(d) == activity) dialog = d.getWindow().getDecorView();
        }
        System.out.println("=== " + cls.getSimpleName());
        print(screen, "");
        // A peek does not consume the recorded request.
        org.robolectric.shadows.ShadowActivity.IntentForResult asked =
                org.robolectric.Shadows.shadowOf(activity).peekNextStartedActivityForResult();
        if (asked != null) System.out.println("=== started for a result: " + asked.intent.getAction());
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        draw(screen, canvas, 1080, 1920);
        if (dialog != null) {
            System.out.println("=== dialog");
            print(dialog, "");
            // Dims the screen, then centres a dialog 972 px wide: (1080 − 972) / 2 = 54 px on each
            // side, starting 600 px down.
            canvas.drawColor(0x99000000);
            canvas.translate(54, 600);
            draw(dialog, canvas, 972, 720);
        }
        File shot = new File(System.getProperty("screenshot", "target/screen.png"));
        try (FileOutputStream out = new FileOutputStream(shot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== screenshot: " + shot.getAbsolutePath());
        backend.stop();
    }

    private static void draw(View v, Canvas canvas, int w, int h) {
        // The width is exact, while the height can be anything up to h; the view is then laid out
        // at its measured height.
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
        v.layout(0, 0, w, v.getMeasuredHeight());
        v.draw(canvas);
    }

    private static Context owner(Dialog d) {
        Context c = d.getContext();
        // Unwraps wrapper contexts until an Activity, or a context that is not a wrapper, is
        // reached, so dialogs built on themed wrappers still match their activity.
        while (c instanceof android.content.ContextWrapper && !(c instanceof Activity)) {
            c = ((android.content.ContextWrapper) c).getBaseContext();
        }
        return c;
    }

    private static void print(View v, String indent) {
        // A hidden view is skipped along with all of its children.
        if (v.getVisibility() != View.VISIBLE) return;
        String id = v.getId() > 0 ? name(v) : "";
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        String items = v instanceof RecyclerView && ((RecyclerView) v).getAdapter() != null
                ? " items=" + ((RecyclerView) v).getAdapter().getItemCount() : "";
        // A line is printed only for views with an id, text or an item count; their children are
        // still visited, indented two more spaces.
        if (!id.isEmpty() || !text.isEmpty() || !items.isEmpty()) {
            System.out.println(indent + v.getClass().getSimpleName() + id + text + items);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }

    private static String name(View v) {
        // Ids that have no resource entry, such as generated ones, throw here and are printed
        // without a name.
        try { return " #" + v.getResources().getResourceEntryName(v.getId()); } catch (Exception e) { return ""; }
    }
}
