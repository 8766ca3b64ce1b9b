/*
 * Stand-in for androidx.media3, which no registry here serves (see README): only the members the
 * app calls. The Transformer copies the inputs into the output file without re-encoding; effects
 * are kept but not drawn.
 */
package androidx.media3.effect;

/** Where and how an overlay is drawn; the stand-in draws no overlay, so nothing is kept. */
public final class OverlaySettings {

    public static final class Builder {
        public Builder setAlphaScale(float alpha) { return this; }
        public Builder setOverlayFrameAnchor(float x, float y) { return this; }
        public Builder setBackgroundFrameAnchor(float x, float y) { return this; }
        public Builder setScale(float x, float y) { return this; }
        public OverlaySettings build() { return new OverlaySettings(); }
    }
}
