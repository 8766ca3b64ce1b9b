/*
 * Builds an empty-state block, a looping Lottie animation above a message, inside a given parent
 * and shows it in place of an older text view. setup must run first: it creates the container,
 * adds it hidden to the parent and hides the old text view. show then switches the container's
 * visibility and starts or pauses the animation. disableLottie hides the animation, so show never
 * starts it.
 */
package com.belvifen.whatsappstatuts.Utils;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.belvifen.whatsappstatuts.R;

public class EmptyStateHelper {

    /**
     * Kept so that every show call can keep it hidden, even if other code has made it visible
     * again.
     */
    private TextView oldTextView;
    private LinearLayout emptyStateContainer;
    private LottieAnimationView lottieEmptyView;

    public EmptyStateHelper() {}

    public void setup(ViewGroup parent, TextView oldTextView, String message) {
        this.oldTextView = oldTextView;

        // 1. ON DÉFINIT LE CONTEXT ICI
        Context context = parent.getContext();
        if (context == null) return; // Sécurité supplémentaire

        emptyStateContainer = new LinearLayout(context);
        emptyStateContainer.setOrientation(LinearLayout.VERTICAL);
        emptyStateContainer.setGravity(Gravity.CENTER);

        // Configuration Lottie
        lottieEmptyView = new LottieAnimationView(context);
        lottieEmptyView.setRepeatCount(LottieDrawable.INFINITE);

        // Converts dp to pixels: 180 dp at density 2.0 gives a 360 px square, and the 16 dp margin
        // below gives 32 px.
        int widthPx = (int) (180 * context.getResources().getDisplayMetrics().density);
        LinearLayout.LayoutParams lottieParams = new LinearLayout.LayoutParams(widthPx, widthPx);
        lottieParams.bottomMargin = (int) (16 * context.getResources().getDisplayMetrics().density);
        emptyStateContainer.addView(lottieEmptyView, lottieParams);

        // Texte d'explication
        TextView text = new TextView(context);
        text.setText(message);
        text.setTextColor(ContextCompat.getColor(context, R.color.text_muted));
        text.setTextSize(14);
        text.setGravity(Gravity.CENTER);
        emptyStateContainer.addView(text);

        // 2. ADAPTATION DES LAYOUT PARAMS (Support Relative et Frame)
        ViewGroup.LayoutParams containerParams;
        // The LayoutParams class must match the parent type for centering to apply. A
        // RelativeLayout parent uses CENTER_IN_PARENT and a FrameLayout uses gravity; any other
        // parent gets plain wrap-content params with no centering.
        if (parent instanceof RelativeLayout) {
            RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rlParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            containerParams = rlParams;
        } else if (parent instanceof FrameLayout) {
            FrameLayout.LayoutParams flParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            flParams.gravity = Gravity.CENTER;
            containerParams = flParams;
        } else {
            containerParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        emptyStateContainer.setLayoutParams(containerParams);
        // Added hidden, so nothing appears until show(true) is called.
        emptyStateContainer.setVisibility(View.GONE);
        parent.addView(emptyStateContainer);

        if (oldTextView != null) oldTextView.setVisibility(View.GONE);
    }

    public void disableLottie() {
        if (lottieEmptyView != null) lottieEmptyView.setVisibility(View.GONE);
    }

    public void show(boolean show) {
        if (emptyStateContainer != null) {
            emptyStateContainer.setVisibility(show ? View.VISIBLE : View.GONE);

            if (show) {
                // The animation is set and started only while the Lottie view is visible, so after
                // disableLottie only the text appears. The resource is loaded again on every
                // show(true).
                if (lottieEmptyView != null && lottieEmptyView.getVisibility() == View.VISIBLE) {
                    // 📁 On lance l'animation "Page vide"
                    lottieEmptyView.setAnimation(R.raw.vide_un);
                    lottieEmptyView.playAnimation();
                }
            } else {
                // On met l'animation en pause quand on montre la liste
                if (lottieEmptyView != null) lottieEmptyView.pauseAnimation();
            }
        }

        // Runs even if setup never ran, so the old text view ends up hidden in every case.
        if (oldTextView != null) oldTextView.setVisibility(View.GONE);
    }
}
