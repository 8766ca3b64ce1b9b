/*
 * Hides parts of the cells of a RecyclerView on every pre-draw pass. In each visible cell it finds
 * the first view whose text or content description matches MONKEY or a hide label, then climbs to
 * the small container around it. attach hides that whole container plus dot-sized siblings
 * overlapping it. removeRedDots keeps the container and hides only dot-sized views inside and next
 * to it. Each install call adds its own OnPreDrawListener, which reruns the search before every
 * draw, so recycled or rebound cells are handled again; the listener removes itself once the list
 * is detached. All size tests use laid-out pixel bounds scaled by density, so views with zero
 * width or height never count as dots.
 */
package com.belvifen.whatsappstatuts.Utils;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * HideBubbleRemover
 * -----------------
 * La bulle contient le sticker 🙈 (cacher) et un petit point rouge.
 * On cache la bulle entiere sur le bouton 🙈, et on supprime le point rouge
 * seul sur tous les autres boutons.
 */
public final class HideBubbleRemover {

    /**
     * Text searched for in TextView text and in content descriptions to locate the target view.
     */
    private static final String MONKEY = "\uD83D\uDE48";

    private HideBubbleRemover() {}

    /** Bouton 🙈 : cache la bulle entiere (emoji + point rouge). */
    public static void attach(@NonNull RecyclerView rv) {
        install(rv, true);
    }

    /** Autres boutons : supprime juste le point rouge, garde la bulle. */
    public static void removeRedDots(@NonNull RecyclerView rv) {
        install(rv, false);
    }

    // ────────────────────────────────────────────────────────────────────────

    private static void install(@NonNull RecyclerView rv, boolean hideWholeBubble) {
        // Read once at install time. Every dp limit below is multiplied by it, e.g. density 2
        // turns 18dp into 36 px.
        final float density = rv.getResources().getDisplayMetrics().density;

        rv.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    /** The window's observer: a detached view hands out another one. */
                    private ViewTreeObserver owner;

                    // Runs before each draw of the window. Each attached pass rescans every child
                    // currently laid out, so views that reappear are hidden again.
                    @Override
                    public boolean onPreDraw() {
                        // After detachment the listener unregisters itself from the observer it
                        // last saw while attached. It falls back to the current observer only if
                        // no attached pass ever ran.
                        if (!rv.isAttachedToWindow()) {
                            (owner != null ? owner : rv.getViewTreeObserver()).removeOnPreDrawListener(this);
                            return true;
                        }
                        owner = rv.getViewTreeObserver();
                        // Only children that currently exist are scanned. Items scrolled into view
                        // are processed when they become children.
                        for (int i = 0; i < rv.getChildCount(); i++) {
                            View cell = rv.getChildAt(i);
                            // Only the first match per cell, in depth-first order, is handled.
                            View monkey = findMonkey(cell);
                            if (monkey == null) continue;

                            // On remonte a la bulle
                            View bubble = bubbleOf(monkey, cell);

                            if (hideWholeBubble) {
                                // Bouton 🙈 : cacher toute la bulle
                                setGone(bubble);
                                hideSmallNeighbours(bubble, cell, density);
                            } else {
                                // Autres boutons : supprimer juste le point rouge
                                hideSmallInside(bubble, monkey, density);
                                hideSmallNeighbours(bubble, cell, density);
                            }
                        }
                        // Returning true never cancels the pending draw.
                        return true;
                    }
                });
    }

    /** Cherche recursivement le bouton 🙈. */
    private static View findMonkey(View v) {
        // Pre-order search: the view itself, then each child subtree in index order.
        if (isMonkey(v)) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View hit = findMonkey(g.getChildAt(i));
                if (hit != null) return hit;
            }
        }
        return null;
    }

    private static boolean isMonkey(View v) {
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // Matches when the text contains MONKEY anywhere. A TextView without a match still
            // gets the content-description check below.
            if (t != null && t.toString().contains(MONKEY)) return true;
        }
        CharSequence desc = v.getContentDescription();
        if (desc != null) {
            String d = desc.toString().toLowerCase();
            // The description is lowercased first. "cacher" matches anywhere (e.g. "Cacher le
            // statut"), but "hide" must be the whole description, so "Hide status" does not match.
            return d.contains(MONKEY) || d.contains("cacher") || d.equals("hide");
        }
        return false;
    }

    /** Monte jusqu'a la bulle, sans depasser 40% de la carte. */
    private static View bubbleOf(View monkey, View cell) {
        View current = monkey;
        // Climb limits are 40% of the cell. For a 500×300 px cell, parents up to 200 px wide and
        // 120 px tall are climbed. If the first parent is already too big, the matched view itself
        // is returned. The cell itself is never returned.
        int cellSafe = (int) (cell.getWidth() * 0.4f);
        int cellHSafe = (int) (cell.getHeight() * 0.4f);
        while (current.getParent() instanceof ViewGroup
                && current.getParent() != cell) {
            ViewGroup parent = (ViewGroup) current.getParent();
            if (parent.getWidth() > cellSafe) break;
            if (parent.getHeight() > cellHSafe) break;
            current = parent;
        }
        return current;
    }

    private static void setGone(View v) {
        // Skips the call when the view is already GONE, since this runs on every pre-draw pass.
        if (v.getVisibility() != View.GONE) v.setVisibility(View.GONE);
    }

    private static boolean isSmallDot(View v, float density) {
        // A dot must be laid out and at most 18dp on each side. At density 2 that means 1–36 px,
        // so a 30×30 px view qualifies and a 40 px wide one does not. A TextView must also hold at
        // most one character: "3" qualifies, "12" does not.
        int max = (int) (18 * density);
        if (v.getWidth() <= 0 || v.getWidth() > max) return false;
        if (v.getHeight() <= 0 || v.getHeight() > max) return false;
        if (!(v instanceof TextView)) return true;
        TextView tv = (TextView) v;
        return tv.getText() == null || tv.getText().length() <= 1;
    }

    /** Cache les points rouges a l'interieur de la bulle du bouton cible. */
    private static void hideSmallInside(View v, View monkey, float density) {
        if (!(v instanceof ViewGroup)) return;
        ViewGroup g = (ViewGroup) v;
        for (int i = 0; i < g.getChildCount(); i++) {
            View child = g.getChildAt(i);
            // Skips the matched view and every branch containing it, so the match itself is never
            // hidden. Recursion only goes into children that are not dots.
            if (child == monkey || isAncestor(child, monkey)) continue;
            if (isSmallDot(child, density)) setGone(child);
            else hideSmallInside(child, monkey, density);
        }
    }

    /** Cache un petit point qui chevauche la bulle du 🙈 (badge au bord). */
    private static void hideSmallNeighbours(View bubble, View cell, float density) {
        if (!(bubble.getParent() instanceof ViewGroup)) return;
        ViewGroup parent = (ViewGroup) bubble.getParent();
        // Bubble bounds in its parent's coordinates, widened by 10dp on each side. At density 2, a
        // bubble at 0,0–100,100 becomes -20,-20–120,120.
        Rect slop = new Rect(
                bubble.getLeft(), bubble.getTop(),
                bubble.getRight(), bubble.getBottom());
        int m = (int) (10 * density);
        slop.inset(-m, -m);
        for (int i = 0; i < parent.getChildCount(); i++) {
            View sib = parent.getChildAt(i);
            if (sib == bubble || !isSmallDot(sib, density)) continue;
            // Sibling bounds are taken in the same parent coordinates, so the intersection test
            // compares like with like.
            Rect r = new Rect(sib.getLeft(), sib.getTop(),
                    sib.getRight(), sib.getBottom());
            if (Rect.intersects(slop, r)) setGone(sib);
        }
    }

    private static boolean isAncestor(View ancestor, View desc) {
        // Counts strict ancestors only: a view is not its own ancestor. The walk stops at the
        // first parent that is not a View.
        ViewParent p = desc.getParent();
        while (p instanceof View) {
            if (p == ancestor) return true;
            p = ((View) p).getParent();
        }
        return false;
    }
}
