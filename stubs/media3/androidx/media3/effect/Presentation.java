/*
 * Stand-in for androidx.media3, which no registry here serves (see README): only the members the
 * app calls. The Transformer copies the inputs into the output file without re-encoding; effects
 * are kept but not drawn.
 */
package androidx.media3.effect;

import androidx.media3.common.Effect;

/** Scales the frames to a height (not scaled by the stand-in). */
public final class Presentation implements Effect {
    public static Presentation createForHeight(int height) { return new Presentation(); }
}
