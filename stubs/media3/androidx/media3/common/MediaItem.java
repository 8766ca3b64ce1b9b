/*
 * Stand-in for androidx.media3, which no registry here serves (see README): only the members the
 * app calls. The Transformer copies the inputs into the output file without re-encoding; effects
 * are kept but not drawn.
 */
package androidx.media3.common;

import android.net.Uri;

/** A media source and the part of it to use. */
public final class MediaItem {

    public final Uri uri;
    public final String mimeType;
    public final ClippingConfiguration clippingConfiguration;

    private MediaItem(Builder b) {
        uri = b.uri;
        mimeType = b.mimeType;
        clippingConfiguration = b.clipping;
    }

    public static MediaItem fromUri(Uri uri) { return new Builder().setUri(uri).build(); }

    public static final class Builder {
        private Uri uri;
        private String mimeType;
        private ClippingConfiguration clipping = new ClippingConfiguration.Builder().build();

        public Builder setUri(Uri uri) { this.uri = uri; return this; }
        public Builder setMimeType(String mimeType) { this.mimeType = mimeType; return this; }
        public Builder setImageDurationMs(long ms) { return this; }
        public Builder setClippingConfiguration(ClippingConfiguration c) { this.clipping = c; return this; }
        public MediaItem build() { return new MediaItem(this); }
    }

    /** From startPositionMs to endPositionMs (Long.MIN_VALUE: the end of the source). */
    public static final class ClippingConfiguration {
        public final long startPositionMs;
        public final long endPositionMs;

        private ClippingConfiguration(long start, long end) {
            startPositionMs = start;
            endPositionMs = end;
        }

        public static final class Builder {
            private long start = 0;
            private long end = Long.MIN_VALUE;

            public Builder setStartPositionMs(long ms) { start = ms; return this; }
            public Builder setEndPositionMs(long ms) { end = ms; return this; }
            /** Without re-encoding the copy always starts at the key frame before the start. */
            public Builder setStartsAtKeyFrame(boolean atKeyFrame) { return this; }
            public ClippingConfiguration build() { return new ClippingConfiguration(start, end); }
        }
    }
}
