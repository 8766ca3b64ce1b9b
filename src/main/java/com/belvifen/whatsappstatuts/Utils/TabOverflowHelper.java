package com.belvifen.whatsappstatuts.Utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

/**
 * Helper partagé pour afficher une flèche "›" menant au 4ème onglet (Story)
 * quand les onglets ne rentrent pas à l'écran.
 *
 * - Visible uniquement avec un abonnement actif
 * - Une flèche réelle (TextView "›") est ajoutée dans le layout hôte
 *   pour être clairement cliquable par l'utilisateur
 * - Tap → scroll automatique sur l'onglet Story (pager.setCurrentItem(3))
 */
public class TabOverflowHelper {

    /**
     * @param tabLayout le TabLayout
     * @param pager     le ViewPager associé (pour scroller sur l'onglet Story au tap)
     * @param context   contexte Android
     */
    public static void setup(TabLayout tabLayout, ViewPager pager, Context context) {
        // Both checks run once at setup, so the arrow is not added or removed if the subscription
        // state changes later.
        if (tabLayout == null || pager == null) return;
        if (!SubscriptionManager.isActive(context)) return;

        // Widths are still zero before the first layout pass, so the overflow check waits for a
        // global layout.
        tabLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                // Removed at once so the check runs only once per setup call; otherwise each
                // relayout could add another arrow.
                tabLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (isOverflowing(tabLayout)) {
                    addArrowButton(tabLayout, pager, context);
                }
            }
        });
    }

    private static boolean isOverflowing(TabLayout tabLayout) {
        int tabCount = tabLayout.getTabCount();
        // With fewer than 4 tabs there is no Story tab at index 3 to point to, so no arrow is
        // shown.
        if (tabCount < 4) return false;

        // Each tab gets an equal share of the strip. For example, 360px across 4 tabs gives 90px
        // each, and integer division drops any remainder.
        int tabWidth = tabLayout.getWidth() / tabCount;
        Paint p = new Paint();
        p.setTextSize(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 12,
                tabLayout.getResources().getDisplayMetrics()));
        for (int i = 0; i < tabCount; i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            CharSequence text = tab != null ? tab.getText() : null;
            // A null tab or a tab with no text never counts as overflowing.
            if (text == null) continue;
            // Adds 24dp of horizontal padding to each label, for example 72px at density 3.0.
            float paddingH = 24 * tabLayout.getResources().getDisplayMetrics().density;
            float neededWidth = p.measureText(text.toString()) + paddingH;
            // One label that is too wide is enough to show the arrow.
            if (neededWidth > tabWidth) return true;
        }
        return false;
    }

    /**
     * Ajoute une flèche "›" visible dans le layout hôte du TabLayout.
     */
    private static void addArrowButton(TabLayout tabLayout, ViewPager pager, Context context) {
        // The arrow goes into the TabLayout's parent, not into the TabLayout itself. With no
        // parent, nothing is added.
        ViewGroup parent = (ViewGroup) tabLayout.getParent();
        if (parent == null) return;

        android.content.res.Resources res = context.getResources();
        float dp = res.getDisplayMetrics().density;
        boolean isDark = isDark(context);

        TextView arrow = new TextView(context);
        arrow.setText("›");
        arrow.setTextSize(22);
        arrow.setTypeface(null, android.graphics.Typeface.BOLD);
        arrow.setTextColor(Color.parseColor("#14B8A6"));
        arrow.setGravity(Gravity.CENTER);

        // Fond : cercle semi-transparent pour la lisibilité sur tous les fonds
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(Color.parseColor(isDark ? "#33FFFFFF" : "#1A14B8A6"));
        bg.setStroke((int) dp, Color.parseColor(isDark ? "#4414B8A6" : "#3314B8A6"));
        arrow.setBackground(bg);

        // The arrow is a 32dp square, which is 96px at density 3.
        int size = (int) (32 * dp);

        // Les paramètres appliqués sont toujours des FrameLayout.LayoutParams (gravity)
        ViewGroup.LayoutParams lp;
        if (parent instanceof android.widget.FrameLayout) {
            // FrameLayout : placer la flèche en bas à droite, alignée sur la TabLayout
            android.widget.FrameLayout.LayoutParams flp =
                    new android.widget.FrameLayout.LayoutParams(size, size);
            flp.gravity = Gravity.END | Gravity.BOTTOM;
            // Remonter pour être alignée avec le centre du TabLayout
            int tabBottom = tabLayout.getBottom();
            int tabHeight = tabLayout.getHeight();
            int parentH = parent.getHeight();
            // This is the distance from the parent's bottom edge to the tab strip's bottom, plus
            // half the leftover height, which centres the arrow on the strip. For example, parent
            // 600, tabBottom 150, tabHeight 48 and size 32 give 450 + 8 = 458.
            flp.bottomMargin = (int) (parentH - tabBottom + (tabHeight - size) / 2f);
            flp.rightMargin = (int) (6 * dp);
            lp = flp;
        } else {
            // RelativeLayout ou autre : fallback gravity
            android.widget.RelativeLayout.LayoutParams rlp =
                    new android.widget.RelativeLayout.LayoutParams(size, size);
            rlp.addRule(android.widget.RelativeLayout.ALIGN_PARENT_END);
            int margin = (int) (6 * dp);
            rlp.setMargins(margin, 0, margin, 0);
            lp = rlp;
            if (!(parent instanceof android.widget.RelativeLayout)) {
                lp = new FrameLayout.LayoutParams(size, size);
                ((FrameLayout.LayoutParams) lp).gravity = Gravity.END | Gravity.BOTTOM;
                ((FrameLayout.LayoutParams) lp).setMargins(0, 0, margin, 0);
            }
        }
        arrow.setLayoutParams(lp);
        arrow.setClickable(true);
        arrow.setFocusable(true);

        arrow.setOnClickListener(v -> {
            // Jumps only when the adapter really has a page at index 3.
            if (pager.getAdapter() != null && pager.getAdapter().getCount() >= 4) {
                pager.setCurrentItem(3, true);
                arrow.setVisibility(View.GONE); // masquer la flèche quand on atteint Story
            }
        });

        // Masquer la flèche quand on est déjà sur l'onglet Story
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            // Visibility follows the selected page, so the arrow comes back when leaving Story.
            // Every setup that adds an arrow also adds its own listener.
            @Override public void onPageSelected(int position) {
                arrow.setVisibility(position == 3 ? View.GONE : View.VISIBLE);
            }
        });

        // Added last, so in a FrameLayout it draws above the earlier children.
        parent.addView(arrow);
    }

    private static boolean isDark(Context ctx) {
        // Only an explicit night mode counts as dark. An undefined night mode gets the light
        // colours.
        return (ctx.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }
}
