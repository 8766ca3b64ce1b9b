/*
 * Stand-in for androidx.media3, which no registry here serves (see README): only the members the
 * app calls. The Transformer copies the inputs into the output file without re-encoding; effects
 * are kept but not drawn.
 */
package androidx.media3.effect;

import android.graphics.Bitmap;

/** A bitmap drawn over the frames. */
public abstract class BitmapOverlay extends TextureOverlay {
    public abstract Bitmap getBitmap(long presentationTimeUs);
}
