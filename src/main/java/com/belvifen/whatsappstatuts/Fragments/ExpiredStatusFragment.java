/*
 * Builds the expired-zone screen entirely in code, as a vertical stack of a header, a fixed tab
 * bar and a ViewPager that holds an image tab and a video tab. The two static setters pass status
 * lists to ExpiredStatusLoader and keep no state in this class. The header has a back pill, a
 * centred title and a blank column that balances the pill. dp converts every size written in dp to
 * whole pixels.
 */
package com.belvifen.whatsappstatuts.Fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.belvifen.whatsappstatuts.Adapter.ViewPagerAdapter;
import com.belvifen.whatsappstatuts.Models.Status;
import com.belvifen.whatsappstatuts.R;
import com.belvifen.whatsappstatuts.Utils.ExpiredStatusLoader;

import java.util.List;

/*
 * La « zone des expirés » : un en-tête avec bouton retour, puis deux onglets
 * (ExpiredImageFragment / ExpiredVideoFragment) qui réutilisent les layouts
 * existants des onglets Images/Vidéos. La vue est construite en code.
 */
public class ExpiredStatusFragment extends Fragment {

    // Alimentent le pool d'expirés de ExpiredStatusLoader.
    public static void setExpiredImages(List<Status> images) {
        // Simply forwards to ExpiredStatusLoader; nothing is stored in this fragment.
        ExpiredStatusLoader.setPoolImages(images);
    }

    public static void setExpiredVideos(List<Status> videos) {
        ExpiredStatusLoader.setPoolVideos(videos);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // requireContext throws if the fragment is not attached.
        Context ctx = requireContext();

        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Used for the tab indicator and text colours; buildHeader looks up the same two colours
        // again itself.
        int teal = ContextCompat.getColor(ctx, R.color.brand_teal);
        int muted = ContextCompat.getColor(ctx, R.color.text_muted);

        // En-tête : bouton retour + titre.
        root.addView(buildHeader(ctx));

        // Barre d'onglets (Images / Vidéos).
        TabLayout tabLayout = new TabLayout(ctx);
        // The tab text is muted when a tab is not selected and teal when it is; the indicator is 3
        // dp high and the ripple is switched off.
        tabLayout.setBackgroundColor(Color.TRANSPARENT);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setSelectedTabIndicatorColor(teal);
        tabLayout.setSelectedTabIndicatorHeight(dp(3));
        tabLayout.setTabTextColors(muted, teal);
        tabLayout.setTabRippleColor(null);
        root.addView(tabLayout, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Conteneur des pages.
        ViewPager viewPager = new ViewPager(ctx);
        // A pager built in code has no XML id, and the fragment manager places child fragments in
        // a container by its id, so a unique id is generated here.
        viewPager.setId(View.generateViewId());
        // Height 0 with weight 1 lets the pager take all the height left under the header and the
        // tab bar.
        root.addView(viewPager, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0, 1f));

        // The child fragment manager makes both tabs nested fragments, so their lifecycle follows
        // this fragment.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        adapter.addFragment(new ExpiredImageFragment(), getString(R.string.tab_images));
        adapter.addFragment(new ExpiredVideoFragment(), getString(R.string.tab_videos));

        // With only two pages, a limit of 1 keeps the other tab alive while one is shown.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(adapter);
        // The tabs are created from the adapter's page titles, which are the strings passed to
        // addFragment.
        tabLayout.setupWithViewPager(viewPager);

        return root;
    }

    /**
     * The row has five children: the back pill, a weight-1 spacer, the title, a second weight-1
     * spacer and an 80 dp blank view. The two spacers split the leftover width equally, so the
     * title sits centred between the pill and the blank view.
     */
    private View buildHeader(Context ctx) {
        int teal = ContextCompat.getColor(ctx, R.color.brand_teal);
        int muted = ContextCompat.getColor(ctx, R.color.text_muted);

        LinearLayout header = new LinearLayout(ctx);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(14), dp(12), dp(16), dp(8));

        // Bouton retour : pilule teal, flèche « ‹ » + texte.
        LinearLayout backBtn = new LinearLayout(ctx);
        backBtn.setOrientation(LinearLayout.HORIZONTAL);
        backBtn.setGravity(Gravity.CENTER_VERTICAL);
        backBtn.setPadding(dp(10), dp(7), dp(14), dp(7));

        GradientDrawable pill = new GradientDrawable();
        pill.setColor(Color.parseColor("#2214B8A6"));
        pill.setStroke(dp(1), Color.parseColor("#6614B8A6"));
        pill.setCornerRadius(dp(18));
        backBtn.setBackground(pill);
        backBtn.setClickable(true);
        backBtn.setFocusable(true);
        // Back navigation goes through the activity's onBackPressed; a click does nothing once the
        // fragment is detached.
        backBtn.setOnClickListener(v -> {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        });

        TextView arrow = new TextView(ctx);
        arrow.setText("‹");
        arrow.setTextSize(22f);
        arrow.setTypeface(null, Typeface.BOLD);
        arrow.setTextColor(teal);
        arrow.setPadding(0, 0, dp(2), dp(2));
        backBtn.addView(arrow);

        TextView backLabel = new TextView(ctx);
        backLabel.setText("Retour");
        backLabel.setTextSize(13f);
        backLabel.setTypeface(null, Typeface.BOLD);
        backLabel.setTextColor(teal);
        backBtn.addView(backLabel);

        header.addView(backBtn, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Espaceur pour centrer le titre.
        View spacerLeft = new View(ctx);
        header.addView(spacerLeft, new LinearLayout.LayoutParams(0, 0, 1f));

        TextView title = new TextView(ctx);
        title.setText("⏱  ZONE DES EXPIRÉS");
        title.setTextSize(12f);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(muted);
        title.setLetterSpacing(0.08f);
        header.addView(title, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        View spacerRight = new View(ctx);
        header.addView(spacerRight, new LinearLayout.LayoutParams(0, 0, 1f));

        // Colonne fantôme faisant pendant au bouton retour.
        View right = new View(ctx);
        // It is 80 dp wide and 0 high, so it only takes up width. The title is centred on the
        // screen only when the back pill is about as wide as this view.
        header.addView(right, new LinearLayout.LayoutParams(dp(80), 0));

        return header;
    }

    private int dp(int value) {
        // The cast truncates, for example dp(3) at density 2.75 gives 8 rather than 8.25.
        return (int) (value * getResources().getDisplayMetrics().density);
    }
}
