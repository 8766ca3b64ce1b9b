/*
 * Stand-in for androidx.media3, which no registry here serves (see README): only the members the
 * app calls. The Transformer copies the inputs into the output file without re-encoding; effects
 * are kept but not drawn.
 */
package androidx.media3.transformer;

import java.util.List;

/** What to export: its sequences. */
public final class Composition {
    public final List<EditedMediaItemSequence> sequences;

    private Composition(List<EditedMediaItemSequence> sequences) { this.sequences = sequences; }

    public static final class Builder {
        private final List<EditedMediaItemSequence> sequences;

        public Builder(List<EditedMediaItemSequence> sequences) { this.sequences = sequences; }
        public Builder experimentalSetForceAudioTrack(boolean force) { return this; }
        public Composition build() { return new Composition(sequences); }
    }
}
