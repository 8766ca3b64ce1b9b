/*
 * Stand-in for androidx.media3, which no registry here serves (see README): only the members the
 * app calls. The Transformer copies the inputs into the output file without re-encoding; effects
 * are kept but not drawn.
 */
package androidx.media3.transformer;

import androidx.media3.common.MediaItem;

/** A media item with its effects; the stand-in copies the item and applies no effect. */
public final class EditedMediaItem {
    public final MediaItem mediaItem;

    private EditedMediaItem(MediaItem mediaItem) { this.mediaItem = mediaItem; }

    public static final class Builder {
        private final MediaItem mediaItem;

        public Builder(MediaItem mediaItem) { this.mediaItem = mediaItem; }
        public Builder setEffects(Effects effects) { return this; }
        public Builder setDurationUs(long us) { return this; }
        public Builder setFrameRate(int fps) { return this; }
        public EditedMediaItem build() { return new EditedMediaItem(mediaItem); }
    }
}
