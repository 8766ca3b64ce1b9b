/*
 * Stand-in for androidx.media3, which no registry here serves (see README): only the members the
 * app calls. The Transformer copies the inputs into the output file without re-encoding; effects
 * are kept but not drawn.
 */
package androidx.media3.transformer;

import androidx.media3.common.Effect;

import java.util.List;

/** The audio processors and video effects of an item (not applied by the stand-in). */
public final class Effects {
    public Effects(List<?> audioProcessors, List<Effect> videoEffects) {}
}
