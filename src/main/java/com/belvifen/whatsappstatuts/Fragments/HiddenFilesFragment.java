/*
 * Shows the app's hidden media files behind a lock overlay and lets the user view, restore or
 * permanently delete them. After onViewCreated builds the grid and adds the overlay, authenticate
 * (system biometric or device credential) or the in-app PIN dialog sets authenticated, hides the
 * overlay and calls loadFiles. loadFiles reads filesDir/hidden on a worker thread and posts the
 * sorted list into the shared files list, which the adapter, the full-screen viewer, restoreFile
 * and confirmDelete all index into. Every change to files and every view update runs on the main
 * thread, through the ui handler or UI callbacks.
 */
package com.belvifen.whatsappstatuts.Fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.belvifen.whatsappstatuts.R;
import com.belvifen.whatsappstatuts.Utils.BlurBackgroundUtil;
import com.belvifen.whatsappstatuts.Utils.EmptyStateHelper;
import com.belvifen.whatsappstatuts.Utils.ExclusionTracker;
import com.belvifen.whatsappstatuts.Utils.VideoFit;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

// ─────────────────────────────────────────────────────────────────────────────
//  HiddenFilesFragment
//
//  Lock screen : Biométrie / PIN système Android, ou PIN propre à l'app
//
//  Stockage : filesDir/hidden/
// ─────────────────────────────────────────────────────────────────────────────
public class HiddenFilesFragment extends Fragment {

    /**
     * Gate for loading: the swipe-refresh listener, onResume and setUserVisibleHint all check it,
     * and only a successful biometric or PIN check sets it to true; nothing in this class sets it
     * back to false.
     */
    private boolean authenticated = false;
    /**
     * Newest-first list of hidden files; the adapter positions, the full-screen index and the
     * delete position all refer to indexes in this list, so it is replaced only on the main thread
     * in loadFiles.
     */
    private final List<File>       files    = new ArrayList<>();
    private       HiddenAdapter    adapter;
    private       ProgressBar      progressBar;
    private       SwipeRefreshLayout swipe;
    private       RecyclerView     recyclerView;
    private       EmptyStateHelper emptyStateHelper;
    /**
     * Full-screen overlay added on top of the fragment's root; showPinDialog rebuilds it after a
     * PIN is created so the button label switches to "use a PIN".
     */
    private       View             lockView; // overlay de verrouillage
    /**
     * Main-thread handler used by background loaders to post results back before touching views or
     * the files list.
     */
    private final Handler          ui = new Handler(Looper.getMainLooper());

    /**
     * Preferences file holding the PIN as an int hash; the value 0 is treated as "no PIN set" by
     * hasPinSet and verifyPin.
     */
    private static final String PREFS_PIN = "wa_hidden_prefs";
    private static final String KEY_PIN   = "hidden_pin_hash";

    /**
     * Returns true when a non-zero hash is stored; returns false when the fragment is detached,
     * because no preferences can be read without a context.
     */
    private boolean hasPinSet() {
        if (getContext() == null) return false;
        return getContext().getSharedPreferences(PREFS_PIN, android.content.Context.MODE_PRIVATE)
                .getInt(KEY_PIN, 0) != 0;
    }

    /**
     * Stores String.hashCode() of the PIN, not the digits; apply() writes asynchronously, but the
     * in-memory preferences see the value immediately, so a hasPinSet call right after returns
     * true.
     */
    private void savePin(String pin) {
        if (getContext() == null) return;
        getContext().getSharedPreferences(PREFS_PIN, android.content.Context.MODE_PRIVATE)
                .edit().putInt(KEY_PIN, pin.hashCode()).apply();
    }

    /**
     * Compares the entered PIN's hashCode with the stored value; the saved != 0 check makes the
     * check fail whenever no PIN has been stored yet.
     */
    private boolean verifyPin(String pin) {
        if (getContext() == null) return false;
        int saved = getContext().getSharedPreferences(PREFS_PIN, android.content.Context.MODE_PRIVATE)
                .getInt(KEY_PIN, 0);
        return saved != 0 && saved == pin.hashCode();
    }

    /**
     * Reuses the saved-files layout; the lock overlay and back header are added to its root in
     * onViewCreated.
     */
    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_saved_files, container, false);
    }

    /**
     * Wires the grid, the swipe-refresh and the empty state, then stacks the lock overlay and back
     * header on the root and starts in the locked state; no files are loaded here, only after
     * authentication.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.recyclerViewFiles);
        swipe        = view.findViewById(R.id.swipeRefreshLayoutFiles);
        progressBar  = view.findViewById(R.id.progressBar);

        emptyStateHelper = new EmptyStateHelper();
        // The empty-state message is attached to the root and is hidden again by showLockState
        // while the screen is locked.
        emptyStateHelper.setup(
                (ViewGroup) view,
                view.findViewById(R.id.no_files_found),
                "Aucun fichier caché.\nAppuyez sur 🙈 dans les statuts pour cacher un fichier.");

        // SwipeRefresh
        if (swipe != null) {
            swipe.setColorSchemeColors(Color.parseColor("#14B8A6"));
            // A pull-to-refresh while locked only stops the spinner, so the list cannot be
            // reloaded without authenticating first.
            swipe.setOnRefreshListener(() -> {
                if (authenticated) loadFiles();
                else swipe.setRefreshing(false);
            });
        }

        recyclerView.setHasFixedSize(true);
        // Two-column grid; each cell height is fixed at 160dp in onCreateViewHolder, which matches
        // setHasFixedSize.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        adapter = new HiddenAdapter();
        recyclerView.setAdapter(adapter);

        // ── Overlay lock ──
        lockView = buildLockView(view.getContext());
        // The overlay and header are added only when the inflated root is a ViewGroup;
        // addBackHeader also pushes the list's top padding down so the first row sits below the
        // header.
        if (view instanceof ViewGroup) {
            ((ViewGroup) view).addView(lockView);
            addBackHeader((ViewGroup) view, recyclerView, "Fichiers cachés");
        }

        // Affiche l'écran verrouillé
        showLockState(true);
    }

    // ── Déclencher l'auth dès que le fragment devient visible ────────────────

    @Override
    public void onResume() {
        // The prompt opens only when the fragment is actually on screen, so a fragment resumed in
        // the background of a pager does not pop a biometric prompt.
        super.onResume();
        // Déclenche l'auth uniquement si le fragment est visible à l'écran
        if (!authenticated && isVisible() && getUserVisibleHint()) {
            authenticate();
        }
    }

    /**
     * Covers pagers that report visibility through this hint instead of resume; isAdded() is
     * checked so authenticate has an activity to attach the prompt to.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && !authenticated && isAdded()) {
            authenticate();
        }
    }

    // ── Overlay lock screen : Biométrie ou PIN ──────────────────────────────

    private View buildLockView(Context ctx) {
        // Builds the overlay in code: a centred column with the lock icon, title, subtitle, an
        // optional biometric button and a PIN button, plus a back button. Sizes are dp values
        // multiplied by density, for example 240dp at density 3.0 gives a 720px-wide button.
        float d = ctx.getResources().getDisplayMetrics().density;
        FrameLayout overlay = new FrameLayout(ctx);
        overlay.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        overlay.setBackgroundColor(androidx.core.content.ContextCompat.getColor(ctx, R.color.bg_dark));

        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER);
        col.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));

        // Icône cadenas
        TextView icon = new TextView(ctx);
        icon.setText("🔒"); icon.setTextSize(60f); icon.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2);
        p.bottomMargin = (int)(16*d); icon.setLayoutParams(p); col.addView(icon);

        TextView t = new TextView(ctx);
        t.setText("Fichiers cachés"); t.setTextSize(20f); t.setTypeface(null, Typeface.BOLD);
        t.setTextColor(Color.WHITE); t.setGravity(Gravity.CENTER);
        p = new LinearLayout.LayoutParams(-2, -2); p.bottomMargin = (int)(6*d); t.setLayoutParams(p); col.addView(t);

        TextView s = new TextView(ctx);
        s.setText("Authentification requise"); s.setTextSize(13f);
        s.setTextColor(Color.parseColor("#94A3B8")); s.setGravity(Gravity.CENTER);
        p = new LinearLayout.LayoutParams(-2, -2); p.bottomMargin = (int)(28*d); s.setLayoutParams(p); col.addView(s);

        // Bouton Biométrie
        boolean hasBio = BiometricManager.from(ctx).canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_STRONG
                        | BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                == BiometricManager.BIOMETRIC_SUCCESS;

        // The biometric button is added only when BIOMETRIC_STRONG or the device credential is
        // usable, the same test that authenticate performs before showing a prompt.
        if (hasBio) {
            TextView bBtn = makeLockBtn(ctx, "👆  Déverrouiller avec empreinte",
                    Color.parseColor("#14B8A6"), Color.parseColor("#0F172A"));
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams((int)(240*d),(int)(50*d));
            bp.bottomMargin = (int)(10*d); bBtn.setLayoutParams(bp);
            bBtn.setOnClickListener(v -> authenticate());
            col.addView(bBtn);
        }

        // Bouton PIN
        TextView pinBtn = makeLockBtn(ctx,
                hasPinSet() ? "🔢  Utiliser un code PIN" : "🔑  Définir un code PIN",
                Color.parseColor("#1E3A4A"), Color.parseColor("#14B8A6"));
        // The PIN button label is fixed when the overlay is built, which is why showPinDialog
        // rebuilds the overlay after a PIN is created.
        pinBtn.setLayoutParams(new LinearLayout.LayoutParams((int)(240*d),(int)(50*d)));
        // hasPinSet is checked at click time, not build time, so the dialog mode follows what is
        // currently stored: verify when a PIN exists, create otherwise.
        pinBtn.setOnClickListener(v -> {
            if (hasPinSet()) showPinDialog(false);
            else showPinDialog(true);
        });
        col.addView(pinBtn); overlay.addView(col);
        overlay.addView(makeBackBtn(ctx));
        return overlay;
    }

    /**
     * Shared style for the overlay buttons: a TextView with a rounded GradientDrawable background
     * of 14dp radius, made clickable and focusable so it responds like a button.
     */
    private TextView makeLockBtn(Context ctx, String label, int bgColor, int txtColor) {
        float d = ctx.getResources().getDisplayMetrics().density;
        TextView b = new TextView(ctx);
        b.setText(label); b.setGravity(Gravity.CENTER); b.setTextSize(14f);
        b.setTypeface(null, Typeface.BOLD); b.setTextColor(txtColor);
        GradientDrawable gd = new GradientDrawable(); gd.setColor(bgColor);
        gd.setCornerRadius((int)(14*d)); b.setBackground(gd);
        b.setClickable(true); b.setFocusable(true); return b;
    }

    // ── Dialog PIN 4 chiffres ────────────────────────────────────────────────
    private void showPinDialog(boolean isSetup) {
        // Builds and shows a 4-digit keypad dialog. With isSetup the PIN must be typed twice and
        // matched before it is saved; otherwise the entry is checked with verifyPin and unlocks
        // the fragment on success.
        if (getActivity() == null || getActivity().isFinishing()) return;
        Context ctx = getContext(); if (ctx == null) return;
        float d = ctx.getResources().getDisplayMetrics().density;
        int dp=(int)(20*d), r=(int)(22*d);

        // Mutable state captured by the key listeners through one-element arrays, since lambdas
        // can only capture effectively final locals.
        final StringBuilder[] pinBuf = {new StringBuilder()};
        // Holds the first entry during setup; null means the dialog is waiting for the first
        // entry, non-null means it is waiting for the confirmation.
        final String[] firstPin = {null};

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setGravity(Gravity.CENTER);
        }
        dialog.setCancelable(true);

        LinearLayout card = new LinearLayout(ctx); card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(r, r, r, dp);
        GradientDrawable cbg = new GradientDrawable(); cbg.setColor(Color.parseColor("#1E293B"));
        cbg.setCornerRadius(r); card.setBackground(cbg);
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(-1, -2);
        cp.setMargins(dp, 0, dp, 0); card.setLayoutParams(cp);

        TextView title2 = new TextView(ctx);
        title2.setText(isSetup ? "🔑 Créer un code PIN" : "🔢 Code PIN");
        title2.setTextSize(17f); title2.setTypeface(null, Typeface.BOLD);
        title2.setTextColor(Color.WHITE); title2.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(-1,-2);
        tlp.bottomMargin=(int)(6*d); title2.setLayoutParams(tlp); card.addView(title2);

        TextView sub = new TextView(ctx);
        sub.setText(isSetup ? "Choisissez un code à 4 chiffres" : "Entrez votre code PIN");
        sub.setTextSize(12f); sub.setTextColor(Color.parseColor("#94A3B8")); sub.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-1,-2);
        slp.bottomMargin=(int)(18*d); sub.setLayoutParams(slp); card.addView(sub);

        LinearLayout dots = new LinearLayout(ctx); dots.setOrientation(LinearLayout.HORIZONTAL);
        dots.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(-1,-2);
        dlp.bottomMargin=r; dots.setLayoutParams(dlp);
        // Four dot indicators; refresh fills the first pinBuf.length() of them, so with "12"
        // typed, dots 0 and 1 show ● and dots 2 and 3 show ○.
        final TextView[] dotArr = new TextView[4];
        for (int i=0;i<4;i++) {
            TextView dot=new TextView(ctx); dot.setTextSize(28f); dot.setText("○");
            dot.setTextColor(Color.parseColor("#475569"));
            int sz=(int)(40*d);
            LinearLayout.LayoutParams ddlp=new LinearLayout.LayoutParams(sz,sz);
            dot.setGravity(Gravity.CENTER); dot.setLayoutParams(ddlp);
            dotArr[i]=dot; dots.addView(dot);
        }
        card.addView(dots);

        // Stored in an array so the key listeners created below can call it after it has been
        // assigned.
        final Runnable[] refresh = new Runnable[1];
        refresh[0] = () -> {
            for (int i=0;i<4;i++) {
                dotArr[i].setText(i<pinBuf[0].length()?"●":"○");
                dotArr[i].setTextColor(i<pinBuf[0].length()?Color.parseColor("#14B8A6"):Color.parseColor("#475569"));
            }
        };

        GridLayout grid=new GridLayout(ctx);
        grid.setColumnCount(3);
        LinearLayout.LayoutParams glp=new LinearLayout.LayoutParams(-1,-2);
        int gap=(int)(12*d); glp.bottomMargin=gap; grid.setLayoutParams(glp);

        // Twelve keys laid out row by row in three columns: 1-9, then delete, 0 and confirm,
        // giving four rows.
        String[] keys={"1","2","3","4","5","6","7","8","9","⌫","0","✓"};
        for (String k:keys) {
            TextView btn=new TextView(ctx); btn.setText(k); btn.setTextSize(20f);
            btn.setTypeface(null,Typeface.BOLD); btn.setGravity(Gravity.CENTER);
            // The delete and confirm keys are recognised by their label text; every other key
            // appends its label as a digit.
            boolean isDel=k.equals("⌫"), isOk=k.equals("✓");
            btn.setTextColor(isDel?Color.parseColor("#EF4444"):isOk?Color.parseColor("#14B8A6"):Color.WHITE);
            GradientDrawable bg2=new GradientDrawable();
            bg2.setColor(isDel||isOk?Color.parseColor("#0F172A"):Color.parseColor("#1E3A4A"));
            bg2.setCornerRadius(gap); btn.setBackground(bg2);
            btn.setClickable(true); btn.setFocusable(true);
            GridLayout.LayoutParams gp2=new GridLayout.LayoutParams(
                    GridLayout.spec(GridLayout.UNDEFINED,1f),GridLayout.spec(GridLayout.UNDEFINED,1f));
            int m=(int)(4*d); gp2.setMargins(m,m,m,m); gp2.height=(int)(52*d); btn.setLayoutParams(gp2);
            btn.setOnClickListener(v -> {
                // Delete on an empty buffer does nothing; a digit past the fourth is ignored, so
                // the buffer length stays between 0 and 4.
                if (isDel) { if(pinBuf[0].length()>0) pinBuf[0].deleteCharAt(pinBuf[0].length()-1); }
                else if (isOk) {
                    // Confirm with fewer than four digits returns before refresh runs, leaving the
                    // dots unchanged.
                    if (pinBuf[0].length()<4) return;
                    String pin=pinBuf[0].toString();
                    if (isSetup) {
                        // Setup trace: typing 1234 then ✓ stores "1234" as firstPin and clears the
                        // buffer; typing 1234 again then ✓ saves it, while typing 5678 resets
                        // firstPin so the user starts over with a new first entry.
                        if (firstPin[0]==null) {
                            firstPin[0]=pin; pinBuf[0].setLength(0);
                            sub.setText("Confirmez votre code PIN");
                            sub.setTextColor(Color.parseColor("#14B8A6"));
                        } else if (pin.equals(firstPin[0])) {
                            // After saving, the lock overlay is replaced with a newly built one so
                            // its PIN button now reads "use a PIN"; the fragment stays locked
                            // until the user verifies the PIN or uses biometrics.
                            savePin(pin); dialog.dismiss();
                            Toast.makeText(ctx,"✅ Code PIN défini !",Toast.LENGTH_SHORT).show();
                            if (lockView!=null&&lockView.getParent() instanceof ViewGroup)
                                ((ViewGroup)lockView.getParent()).removeView(lockView);
                            lockView=buildLockView(ctx);
                            if (requireView() instanceof ViewGroup)
                                ((ViewGroup)requireView()).addView(lockView);
                            showLockState(true);
                        } else {
                            firstPin[0]=null; pinBuf[0].setLength(0);
                            sub.setText("Codes différents — réessayez");
                            sub.setTextColor(Color.parseColor("#EF4444"));
                        }
                    } else {
                        // A correct PIN unlocks in the same order as the biometric success
                        // callback: set the flag, hide the overlay, then load the files.
                        if (verifyPin(pin)) { authenticated=true; dialog.dismiss(); showLockState(false); loadFiles(); }
                        else {
                            // On a wrong PIN the buffer is cleared and each dot shakes right, left
                            // and back to centre in three 50ms steps, chained through
                            // withEndAction.
                            pinBuf[0].setLength(0); sub.setText("Code incorrect — réessayez");
                            sub.setTextColor(Color.parseColor("#EF4444"));
                            for (TextView dot:dotArr)
                                dot.animate().translationX(8f).setDuration(50)
                                        .withEndAction(()->dot.animate().translationX(-8f).setDuration(50)
                                                .withEndAction(()->dot.animate().translationX(0f).setDuration(50).start()).start()).start();
                        }
                    }
                } else { if(pinBuf[0].length()<4) pinBuf[0].append(k); }
                // Runs after every key except an early return on a short confirm, keeping the dots
                // in step with the buffer.
                refresh[0].run();
            });
            grid.addView(btn);
        }
        card.addView(grid);

        // The "use fingerprint instead" link appears only in verify mode and only when a system
        // authenticator is usable; it closes this dialog before opening the prompt.
        boolean hasBio2=androidx.biometric.BiometricManager.from(ctx).canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_STRONG
                        | BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                == BiometricManager.BIOMETRIC_SUCCESS;
        if (!isSetup&&hasBio2) {
            TextView bH=new TextView(ctx);
            bH.setText("👆 Utiliser l'empreinte à la place");
            bH.setTextSize(12f); bH.setTextColor(Color.parseColor("#14B8A6"));
            bH.setGravity(Gravity.CENTER_HORIZONTAL); bH.setPadding(0,(int)(10*d),0,0);
            bH.setClickable(true); bH.setFocusable(true);
            bH.setOnClickListener(v -> { dialog.dismiss(); authenticate(); });
            card.addView(bH);
        }

        // refresh runs once after show so the dots start from the buffer state, which is empty on
        // a fresh dialog.
        dialog.setContentView(card); dialog.show(); refresh[0].run();
    }

    // ── showLockState — affiche/masque l'overlay ─────────────────────────────
    private void showLockState(boolean locked) {
        // Locked shows the overlay and hides the list; unlocked does the reverse and re-enables
        // pull-to-refresh.
        if (lockView != null) lockView.setVisibility(locked ? View.VISIBLE : View.GONE);
        if (recyclerView != null) recyclerView.setVisibility(locked ? View.GONE : View.VISIBLE);
        if (swipe != null) swipe.setEnabled(!locked);
        // Unlocking does not show the empty state here; loadFiles decides it once the listing is
        // known.
        if (locked) emptyStateHelper.show(false); // empêche "Aucun fichier" de s'afficher par-dessus
    }

    // ── BiometricPrompt ──────────────────────────────────────────────────────
    private void authenticate() {
        // Returns silently when there is no live activity, since the prompt needs one as its host.
        if (getActivity() == null || getActivity().isFinishing()) return;
        Context ctx = getContext(); if (ctx == null) return;

        // BiometricManager vérifie AVANT de créer le prompt
        // BIOMETRIC_STRONG | DEVICE_CREDENTIAL = biométrie + PIN système
        boolean canAuth = BiometricManager.from(ctx).canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_STRONG
                        | BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                == BiometricManager.BIOMETRIC_SUCCESS;

        // Without a usable biometric or device credential the user is told to set one up and no
        // prompt is created; the in-app PIN button on the overlay still works in that case.
        if (!canAuth) {
            Toast.makeText(ctx,
                    "Aucune méthode d'authentification configurée.\n"
                            + "Configurez un PIN ou une empreinte.",
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Allowing DEVICE_CREDENTIAL lets the system PIN, pattern or password stand in for
        // biometrics, so no negative button is configured on the prompt.
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("🔒 Fichiers cachés")
                .setSubtitle("Utilisez votre empreinte ou PIN pour accéder")
                // BIOMETRIC_STRONG + DEVICE_CREDENTIAL
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG
                        | BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                .build();

        // Callbacks run on the main executor, so they can touch views and start loadFiles
        // directly.
        BiometricPrompt prompt = new BiometricPrompt(this,
                ContextCompat.getMainExecutor(ctx),
                new BiometricPrompt.AuthenticationCallback() {
                    // Success unlocks the fragment and triggers the first load of the hidden
                    // folder.
                    @Override
                    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        authenticated = true;
                        showLockState(false);
                        loadFiles();
                    }

                    // Cancellation codes return quietly so that dismissing the prompt leaves the
                    // overlay up without an error toast; any other error shows the system message.
                    @Override
                    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);
                        // L'utilisateur a annulé — pas d'erreur
                        if (errorCode == BiometricPrompt.ERROR_USER_CANCELED
                                || errorCode == BiometricPrompt.ERROR_CANCELED
                                || errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) return;
                        Toast.makeText(ctx, "Erreur : " + errString, Toast.LENGTH_SHORT).show();
                    }

                    // Called for an unrecognised biometric attempt while the prompt stays open, so
                    // the user can retry without the fragment reopening it.
                    @Override
                    public void onAuthenticationFailed() {
                        super.onAuthenticationFailed();
                        // Empreinte non reconnue
                        Toast.makeText(ctx, "Authentification échouée.", Toast.LENGTH_SHORT).show();
                    }
                });

        prompt.authenticate(promptInfo);
    }

    // ── loadFiles ────────────────────────────────────────────────────────────
    private void loadFiles() {
        // Lists filesDir/hidden on a single-use background thread and posts the result to the main
        // thread, where files is swapped and the adapter, spinner, refresh indicator and empty
        // state are updated together.
        Context ctx = getContext(); if(ctx==null) return;
        if (progressBar!=null) progressBar.setVisibility(View.VISIBLE);
        emptyStateHelper.show(false);

        // shutdown() below lets the queued task finish and then ends the thread, so each call uses
        // and releases its own executor.
        java.util.concurrent.ExecutorService loader = Executors.newSingleThreadExecutor();
        loader.execute(() -> {
            File dir = new File(ctx.getFilesDir(), "hidden");
            List<File> loaded = new ArrayList<>();
            if (dir.exists()) {
                File[] arr = dir.listFiles();
                // Sorted by lastModified descending, so the newest hidden file is at index 0; if
                // the folder is missing or listFiles returns null the list stays empty and the
                // empty state is shown.
                if (arr!=null) { Arrays.sort(arr,(a,b)->Long.compare(b.lastModified(),a.lastModified())); loaded.addAll(Arrays.asList(arr)); }
            }
            // The files list is cleared and refilled only inside this posted block, so the adapter
            // never sees it change off the main thread.
            ui.post(() -> {
                files.clear(); files.addAll(loaded);
                if (adapter!=null) adapter.notifyDataSetChanged();
                if (progressBar!=null) progressBar.setVisibility(View.GONE);
                if (swipe!=null) swipe.setRefreshing(false);
                emptyStateHelper.show(files.isEmpty());
            });
        });
        loader.shutdown();
    }

    // ── showFullScreen — plein écran avec navigation par swipe vertical ──────
    private void showFullScreen(int startIndex) {
        // Opens a full-screen dialog that shows one hidden file at a time starting at startIndex;
        // vertical flings move through files, and the buttons restore, delete or close.
        if (getActivity() == null || getActivity().isFinishing()) return;
        // The fullscreen theme has no title bar; the window below is made transparent with a 0.7
        // dim so the item's entry animation shows over the dimmed app.
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout root = new FrameLayout(getActivity());
        dialog.setContentView(root);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.getWindow().setDimAmount(0.7f);
        }

        // Index into files shared by loadItem, the swipe detector and the delete button, kept in
        // an array so the lambdas can change it.
        int[] curIdx = {startIndex};
        // At most one MediaPlayer is alive at a time; loadItem and the dismiss listener release it
        // before it is replaced or abandoned.
        MediaPlayer[] mpRef = {null};

        // Renders the item at curIdx: it releases any playing video, inflates the video or image
        // layout into the cleared root, wires the buttons and gesture detector, then plays the
        // entry animation. It is re-run on every swipe.
        final Runnable[] loadItem = new Runnable[1];
        loadItem[0] = new Runnable() {
            @Override public void run() {
                int idx = curIdx[0];
                // Out-of-range indexes are ignored, which covers a files list that has shrunk
                // since the dialog opened.
                if (idx < 0 || idx >= files.size()) return;
                File file = files.get(curIdx[0]);
                // Only a .mp4 extension (case-insensitive) counts as video; every other file is
                // shown as an image through Glide.
                boolean isVideo = file.getName().toLowerCase().endsWith(".mp4");

                if (mpRef[0] != null) { mpRef[0].release(); mpRef[0] = null; }
                root.removeAllViews();

                LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
                View itemView = layoutInflater.inflate(
                        isVideo ? R.layout.view_video_full_screen : R.layout.view_image_full_screen,
                        root, false);
                root.addView(itemView);

                ImageButton btnClose = itemView.findViewById(
                        isVideo ? R.id.btnCloseVideo : R.id.btnClose);
                ImageButton btnSave  = itemView.findViewById(
                        isVideo ? R.id.btnIslandSaveVideo  : R.id.btnIslandSave);
                // The layout's share button is reused as a delete button: its icon, tint and click
                // action are replaced below.
                ImageButton btnDel   = itemView.findViewById(
                        isVideo ? R.id.btnIslandShareVideo : R.id.btnIslandShare);

                // 👁 Restaurer
                if (btnSave != null) {
                    btnSave.setVisibility(View.VISIBLE);
                    btnSave.setImageResource(android.R.drawable.ic_menu_view);
                    btnSave.setColorFilter(Color.parseColor("#14B8A6"));
                    // Dismissing first also releases any playing video through the dismiss
                    // listener before the restore starts.
                    btnSave.setOnClickListener(v -> {
                        dialog.dismiss();
                        restoreFile(file);
                    });
                }

                // 🗑 Supprimer
                if (btnDel != null) {
                    btnDel.setVisibility(View.VISIBLE);
                    btnDel.setImageResource(android.R.drawable.ic_menu_delete);
                    btnDel.setColorFilter(Color.parseColor("#EF4444"));
                    // Passes the index of the file currently on screen, which confirmDelete
                    // removes from files after the user confirms.
                    btnDel.setOnClickListener(v -> {
                        dialog.dismiss();
                        confirmDelete(file, curIdx[0]);
                    });
                }

                if (btnClose != null) {
                    // Close fades and shrinks the item over 200ms and dismisses only at the end of
                    // the animation.
                    btnClose.setOnClickListener(v ->
                            itemView.animate().alpha(0f).scaleX(0.85f).scaleY(0.85f)
                                    .setDuration(200).withEndAction(dialog::dismiss).start());
                }

                if (isVideo) {
                    TextureView textureView = itemView.findViewById(R.id.video_full);
                    if (textureView != null) {
                        // VideoFit is handed the player holder and the texture view before any
                        // player exists; the player is created later, once the surface is ready.
                        VideoFit.attach(itemView, textureView, mpRef, 14, 14);
                        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                            @Override public void onSurfaceTextureAvailable(SurfaceTexture s, int w, int h) {
                                try {
                                    // Playback starts only after prepareAsync completes, with
                                    // looping turned on, so a short status video repeats until the
                                    // user swipes or closes.
                                    mpRef[0] = new MediaPlayer();
                                    mpRef[0].setSurface(new Surface(s));
                                    mpRef[0].setDataSource(file.getAbsolutePath());
                                    mpRef[0].prepareAsync();
                                    mpRef[0].setOnPreparedListener(mp -> { mp.start(); mp.setLooping(true); });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // The player is released and cleared on failure so the dismiss
                                    // listener and the next loadItem find no half-initialised
                                    // player.
                                    mpRef[0].release();
                                    mpRef[0] = null;
                                    Toast.makeText(textureView.getContext(), "Impossible de lire la vidéo", Toast.LENGTH_SHORT).show();
                                }
                            }
                            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture s, int w, int h) {}
                            // Returning true lets the system release the SurfaceTexture when the
                            // view is torn down by root.removeAllViews on the next swipe.
                            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture s) { return true; }
                            @Override public void onSurfaceTextureUpdated(SurfaceTexture s) {}
                        });
                        // this is the loadItem Runnable itself, so a fling can re-render the
                        // dialog after changing curIdx.
                        GestureDetector gd = buildSwipeGd(dialog, curIdx, this);
                        textureView.setOnTouchListener((v, ev) -> { gd.onTouchEvent(ev); return true; });
                    }
                } else {
                    ImageView imgView = itemView.findViewById(R.id.img);
                    if (imgView != null) Glide.with(getActivity()).load(file).into(imgView);
                    // A failure to build the blurred background is ignored, so the image still
                    // shows without it.
                    try { BlurBackgroundUtil.apply(getActivity(),
                            itemView.findViewById(R.id.imgBlurBackground), file); } catch (Exception ignored) {}
                    GestureDetector gd = buildSwipeGd(dialog, curIdx, this);
                    itemView.setOnTouchListener((v, ev) -> { gd.onTouchEvent(ev); return true; });
                }

                // Animation d'entrée
                itemView.setAlpha(0f); itemView.setScaleX(0.85f); itemView.setScaleY(0.85f);
                // Entry animation from 0 alpha and 85% scale to full size over 280ms, with a
                // slight overshoot.
                itemView.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(280)
                        .setInterpolator(new OvershootInterpolator(1.1f)).start();
            }
        };

        // Releases the video player however the dialog is closed: close button, restore, delete,
        // back key or swipe down on the first item.
        dialog.setOnDismissListener(d -> {
            if (mpRef[0] != null) { mpRef[0].release(); mpRef[0] = null; }
        });

        dialog.show();
        // The first item is loaded after show(), once the dialog window exists for the views to
        // attach to.
        loadItem[0].run();
    }

    // Swipe haut : fichier suivant, swipe bas : précédent (ou fermeture sur le premier)
    private GestureDetector buildSwipeGd(Dialog dialog, int[] curIdx, Runnable loadItem) {
        // Only the vertical distance of a fling is used; vX and vY are ignored.
        return new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
                float dY = e2.getY() - e1.getY();
                // A fling must move more than 120px vertically; for example, dY of -150 on item 2
                // of 5 loads item 3, and +150 on item 0 closes the dialog.
                if (Math.abs(dY) > 120f) {
                    // Swiping up on the last item does nothing, while swiping down on the first
                    // closes, because no branch handles up at the end.
                    if (dY < 0 && curIdx[0] < files.size()-1) { curIdx[0]++; loadItem.run(); }
                    else if (dY > 0 && curIdx[0] > 0)         { curIdx[0]--; loadItem.run(); }
                    else if (dY > 0)                            dialog.dismiss();
                    return true;
                }
                return false;
            }
        });
    }

    // ── Restaurer dans la galerie via MediaStore ─────────────────────────────
    private void restoreFile(File file) {
        // Copies a hidden file into the shared MediaStore image or video collection on a
        // background thread, deletes the hidden copy only after the copy succeeds, then reloads
        // the grid on the main thread.
        Context ctx = getContext(); if (ctx == null) return;
        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                // The prefix up to and including the first underscore is dropped, for example
                // "abc_photo.jpg" becomes "photo.jpg" and "a_b_c.jpg" becomes "b_c.jpg"; a name
                // with no underscore is kept whole.
                String name = file.getName();
                boolean isVideo = name.toLowerCase().endsWith(".mp4");
                // Retire le préfixe jusqu'au premier "_"
                String cleanName = name.contains("_")
                        ? name.substring(name.indexOf("_") + 1) : name;

                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, cleanName);
                // Any non-.mp4 file is inserted as image/jpeg in the Images collection, whatever
                // its real format.
                values.put(MediaStore.MediaColumns.MIME_TYPE,
                        isVideo ? "video/mp4" : "image/jpeg");

                // VOLUME_EXTERNAL_PRIMARY is the primary shared storage volume; inserting there
                // needs no storage permission on recent Android versions.
                Uri collection = isVideo
                        ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                        : MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);

                Uri uri = ctx.getContentResolver().insert(collection, values);
                // A null insert result ends the task without a toast, and the hidden file is kept.
                if (uri == null) return;

                // Copies 8192 bytes per read until read returns -1; try-with-resources closes both
                // streams before the hidden file is deleted.
                try (InputStream in = new FileInputStream(file);
                     OutputStream out = ctx.getContentResolver().openOutputStream(uri)) {
                    byte[] buf = new byte[8192]; int len;
                    while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
                } catch (Exception e) {
                    ctx.getContentResolver().delete(uri, null, null);   // no empty gallery entry
                    // Rethrowing sends the error to the outer catch, which shows the failure toast
                    // and leaves the hidden file in place.
                    throw e;
                }

                // Supprime la copie cachée APRÈS écriture réussie ; le statut revient dans les onglets
                file.delete();
                // Called with the cleaned name, the name the file gets in the gallery.
                ExclusionTracker.restoreHidden(ctx, cleanName);

                // loadFiles needs the main thread for its UI work, so it is posted here together
                // with the success toast.
                ui.post(() -> {
                    loadFiles();
                    Toast.makeText(ctx, "✅ Restauré dans la galerie",
                            Toast.LENGTH_SHORT).show();
                });

            } catch (Exception e) {
                // Any failure in naming, insert, copy or delete ends up here and is reported on
                // the main thread.
                e.printStackTrace();
                ui.post(() -> Toast.makeText(ctx, "❌ Restauration impossible", Toast.LENGTH_SHORT).show());
            }
        });
    }

    // ── Suppression définitive ───────────────────────────────────────────────
    private void confirmDelete(File file, int pos) {
        // Asks for confirmation, then deletes the file from disk and removes the entry at pos from
        // files, animating only that one grid cell out instead of reloading the folder.
        if (getActivity() == null) return;
        new AlertDialog.Builder(getActivity())
                .setTitle("Supprimer définitivement")
                .setMessage("Ce fichier sera supprimé pour toujours.")
                .setPositiveButton("Supprimer", (d,w) -> {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete(); files.remove(pos);
                    // notifyItemRemoved shifts later cells down by one, which is why the adapter's
                    // click listeners read getAdapterPosition instead of the position captured at
                    // bind time.
                    if (adapter!=null) adapter.notifyItemRemoved(pos);
                    emptyStateHelper.show(files.isEmpty());
                })
                .setNegativeButton("Annuler", null).show();
    }

    // ── addBackHeader ────────────────────────────────────────────────────────
    private void addBackHeader(ViewGroup root, RecyclerView rv, String labelText) {
        // Adds the back button on top of the list at the top-left and pads the list so its first
        // row starts 56dp down, below the button.
        if (getContext() == null) return;
        LinearLayout header = makeBackBtn(getContext());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2);
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        // The margins match those makeBackBtn sets itself; at density 2.0, dp(12) and dp(14) give
        // 24px and 28px.
        lp.setMargins(dp(12), dp(14), 0, 0);
        header.setLayoutParams(lp);
        header.setElevation(dp(40));
        root.addView(header);
        // Only the top padding changes; the list's left, right and bottom padding are kept.
        if (rv != null) rv.setPadding(rv.getPaddingLeft(), dp(56), rv.getPaddingRight(), rv.getPaddingBottom());
    }

    // Bouton retour avec label
    private LinearLayout makeBackBtn(Context ctx) {
        // Builds a pill-shaped "‹ Retour" button that forwards to the activity's back handling;
        // the overlay and addBackHeader each get their own instance.
        LinearLayout btn = new LinearLayout(ctx);
        btn.setOrientation(LinearLayout.HORIZONTAL); btn.setGravity(Gravity.CENTER_VERTICAL);
        btn.setPadding(dp(10), dp(8), dp(14), dp(8));
        btn.setClickable(true); btn.setFocusable(true);
        // Back is delegated to the activity, so what it does depends on the hosting activity's
        // back handling.
        btn.setOnClickListener(v -> {
            if (getActivity()!=null) getActivity().onBackPressed();
        });

        GradientDrawable bg = new GradientDrawable();
        // Eight-digit colours are ARGB: the first byte sets the fill and border transparency.
        bg.setColor(Color.parseColor("#D00F172A"));
        bg.setStroke(dp(1), Color.parseColor("#6614B8A6"));
        bg.setCornerRadius(dp(20)); btn.setBackground(bg);

        TextView arr = new TextView(ctx);
        arr.setText("‹"); arr.setTextSize(22f); arr.setTypeface(null, Typeface.BOLD);
        arr.setTextColor(Color.parseColor("#14B8A6")); arr.setPadding(0, 0, dp(3), dp(1));
        btn.addView(arr);

        TextView lbl = new TextView(ctx);
        lbl.setText("Retour"); lbl.setTextSize(13f);
        lbl.setTypeface(null, Typeface.BOLD); lbl.setTextColor(Color.parseColor("#14B8A6"));
        btn.addView(lbl);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2);
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.setMargins(dp(12), dp(14), 0, 0);
        btn.setLayoutParams(lp); btn.setElevation(dp(40));
        // Sets the position again after layout, so the button lands at the 12dp/14dp offset even
        // in a parent that ignores FrameLayout gravity and margins.
        btn.post(() -> { btn.setX(dp(12)); btn.setY(dp(14)); });
        return btn;
    }

    /**
     * Converts dp to pixels by truncating, for example dp(14) at density 2.75 is 38.5 and becomes
     * 38; it needs an attached fragment because getResources() throws otherwise.
     */
    private int dp(int v) { return (int)(v*getResources().getDisplayMetrics().density); }

    // ── HiddenAdapter — grille de miniatures ─────────────────────────────────
    private class HiddenAdapter extends RecyclerView.Adapter<HiddenAdapter.VH> {
        /**
         * Holds the two views of a cell, found by the tags set in onCreateViewHolder.
         */
        class VH extends RecyclerView.ViewHolder {
            final ImageView thumbnail;
            final ImageView videoIcon;
            VH(View v) {
                super(v);
                // Tag lookups match the setTag calls below, so renaming a tag on one side leaves
                // the other field null.
                thumbnail = v.findViewWithTag("thumb");
                videoIcon = v.findViewWithTag("vico");
            }
        }

        /**
         * Builds each cell in code: a rounded, clipped FrameLayout holding a centre-cropped
         * thumbnail and a hidden play badge.
         */
        @Override public VH onCreateViewHolder(ViewGroup parent, int vt) {
            Context ctx = parent.getContext();
            float d = ctx.getResources().getDisplayMetrics().density;
            FrameLayout cell = new FrameLayout(ctx);
            // 160dp tall and as wide as its grid column; at density 3.0 that is 480px.
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT, (int)(160*d));
            // These margins are raw pixels, not dp, so the gap between cells gets narrower on
            // dense screens.
            lp.setMargins(4, 4, 4, 4);
            cell.setLayoutParams(lp);
            final float r = 22 * d;
            // The outline is taken from the view's current size each time it is queried, so the
            // 22dp corner radius follows any size change and clipToOutline rounds the image
            // corners.
            cell.setOutlineProvider(new ViewOutlineProvider() {
                @Override public void getOutline(View v, Outline out) {
                    out.setRoundRect(0, 0, v.getWidth(), v.getHeight(), r);
                }
            });
            cell.setClipToOutline(true);

            ImageView img = new ImageView(ctx);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            img.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
            // Thumbnail first, badge second, so the badge is drawn over the image.
            img.setTag("thumb"); cell.addView(img);

            ImageView badge = new ImageView(ctx);
            badge.setImageResource(android.R.drawable.ic_media_play); badge.setColorFilter(Color.WHITE);
            int sz = (int)(32 * d);
            FrameLayout.LayoutParams bl = new FrameLayout.LayoutParams(sz, sz);
            bl.gravity = Gravity.CENTER; badge.setLayoutParams(bl);
            // The badge starts hidden; onBindViewHolder shows it only for .mp4 files.
            badge.setTag("vico"); badge.setVisibility(View.GONE); cell.addView(badge);
            return new VH(cell);
        }

        /**
         * Binds the file at pos: Glide loads a centre-cropped thumbnail with full disk caching for
         * both source and result, the badge marks videos, and taps open the viewer while long
         * presses ask to delete.
         */
        @Override public void onBindViewHolder(VH h, int pos) {
            File file = files.get(pos);
            // Same .mp4 rule as the viewer and restoreFile, so a file that shows a badge opens in
            // the video layout.
            boolean isVideo = file.getName().toLowerCase().endsWith(".mp4");

            // ── Miniature ──
            Glide.with(h.itemView.getContext())
                    .load(file)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .transform(new CenterCrop())
                    .into(h.thumbnail);

            if (h.videoIcon != null)
                h.videoIcon.setVisibility(isVideo ? View.VISIBLE : View.GONE);

            // Position courante : celle reçue au bind devient fausse après une suppression
            h.itemView.setOnClickListener(v -> {
                // NO_POSITION means the holder is being removed or rebound, so the tap is dropped
                // instead of opening a stale index.
                int current = h.getAdapterPosition();
                if (current != RecyclerView.NO_POSITION) showFullScreen(current);
            });
            h.itemView.setOnLongClickListener(v -> {
                int current = h.getAdapterPosition();
                // Long press returns true so the press is consumed and does not also trigger the
                // click.
                if (current != RecyclerView.NO_POSITION) confirmDelete(files.get(current), current);
                return true;
            });
        }

        /**
         * The count is read live from files, which loadFiles and confirmDelete change only on the
         * main thread before notifying.
         */
        @Override public int getItemCount() { return files.size(); }
    }
}
