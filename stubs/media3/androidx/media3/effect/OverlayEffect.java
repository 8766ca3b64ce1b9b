/*
 * Stand-in for androidx.media3, which no registry here serves (see README): only the members the
 * app calls. The Transformer copies the inputs into the output file without re-encoding; effects
 * are kept but not drawn.
 */
package androidx.media3.effect;

import androidx.media3.common.Effect;

import com.google.common.collect.ImmutableList;

/** Draws its overlays over every frame (not drawn by the stand-in). */
public final class OverlayEffect implements Effect {
    public OverlayEffect(ImmutableList<TextureOverlay> overlays) {}
}
