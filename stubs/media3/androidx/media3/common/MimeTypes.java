/*
 * Stand-in for androidx.media3, which no registry here serves (see README): only the members the
 * app calls. The Transformer copies the inputs into the output file without re-encoding; effects
 * are kept but not drawn.
 */
package androidx.media3.common;

public final class MimeTypes {
    public static final String AUDIO_AAC = "audio/mp4a-latm";
    public static final String IMAGE_JPEG = "image/jpeg";
    public static final String IMAGE_PNG = "image/png";
    public static final String IMAGE_WEBP = "image/webp";

    private MimeTypes() {}
}
