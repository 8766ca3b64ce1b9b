/*
 * Joins two videos, trims one, or strings photos and videos into a story, and exports every result
 * through Media3 Transformer. For a two-video join, a background thread first checks that the
 * frame sizes are close. It then compares difference hashes of frames near the end of the first
 * video with frames spread through the second, to decide whether the second repeats the tail of
 * the first. An overlap clips the start of the second video; otherwise an optional colour fade is
 * laid over its start. Every export goes through launchTransformer, which polls progress every 500
 * ms on the main looper and reports through ProcessingCallback.
 */
package com.belvifen.whatsappstatuts.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.media3.common.Effect;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.effect.BitmapOverlay;
import androidx.media3.effect.OverlayEffect;
import androidx.media3.effect.OverlaySettings;
import androidx.media3.effect.Presentation;
import androidx.media3.effect.TextureOverlay;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.EditedMediaItemSequence;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.ProgressHolder;
import androidx.media3.transformer.Transformer;

import com.google.common.collect.ImmutableList;
import com.belvifen.whatsappstatuts.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Traitement vidéo : raccord de deux vidéos, découpe et création de story
 * via Media3 Transformer.
 */
public class VideoProcessor {

    /**
     * Receives results of every operation here; in mergeVideoParts every call is posted to the
     * main looper, while early validation errors in cutVideoPart and createStoryFromMedia reach it
     * on the caller's thread.
     */
    public interface ProcessingCallback {
        void onSuccess(String outputPath);
        void onProgress(int percent, String message);
        void onError(Exception e);
        /**
         * Status text such as the relation summary; a no-op by default, so implementers may ignore
         * it.
         */
        default void onInfo(String message) {}
    }

    // ─── WatermarkOverlay ────────────────────────────────────────────────────────
    public static class WatermarkOverlay extends BitmapOverlay {
        /**
         * The same bitmap is returned for every frame, so the watermark is static for the whole
         * export.
         */
        private final Bitmap logo;
        public WatermarkOverlay(Bitmap logo) { this.logo = logo; }
        @NonNull @Override public Bitmap getBitmap(long timeUs) { return logo; }
        /**
         * 90 % opacity, scaled by 0.25 on each axis, with the overlay's (1, -1) corner pinned to
         * the point (0.95, -0.95) of the video frame in Media3's -1..1 frame coordinates, which
         * places it just inside the bottom-right corner.
         */
        @NonNull @Override
        public OverlaySettings getOverlaySettings(long timeUs) {
            return new OverlaySettings.Builder()
                    .setAlphaScale(0.9f)
                    .setOverlayFrameAnchor(1f, -1f)
                    .setBackgroundFrameAnchor(0.95f, -0.95f)
                    .setScale(0.25f, 0.25f)
                    .build();
        }
    }

    // ─── FadeInTransitionOverlay ─────────────────────────────────────────────────
    public static class FadeInTransitionOverlay extends BitmapOverlay {
        private final Bitmap overlayBitmap;
        /**
         * Kept in microseconds because getOverlaySettings receives presentation times in
         * microseconds.
         */
        private final long transitionDurationUs;

        public FadeInTransitionOverlay(Bitmap bitmap, long transitionDurationMs) {
            this.overlayBitmap       = bitmap;
            this.transitionDurationUs = transitionDurationMs * 1000L;
        }

        @NonNull @Override public Bitmap getBitmap(long timeUs) { return overlayBitmap; }
        @NonNull @Override
        public OverlaySettings getOverlaySettings(long presentationTimeUs) {
            // Alpha falls linearly from 1 at time 0 to 0 at the transition duration and is clamped
            // there; with 800 ms, a frame at 400 000 µs gets alpha 0.5 and any frame at or after
            // 800 000 µs is fully transparent.
            float progress = (float) presentationTimeUs / (float) transitionDurationUs;
            float alpha    = 1f - progress;
            if (alpha < 0f) alpha = 0f;
            return new OverlaySettings.Builder().setAlphaScale(alpha).build();
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // Analyse de raccord frame par frame
    // ═══════════════════════════════════════════════════════════════════════════

    public enum RelationType { OVERLAP, CLEAN, UNRELATED }

    /**
     * Résultat de l'analyse de raccord entre deux vidéos.
     */
    public static class VideoRelation {
        /**
         * OVERLAP means the second video repeats the end of the first; UNRELATED makes
         * mergeVideoParts refuse the join.
         */
        public final RelationType type;
        /** Décalage en ms dans Video2 qui superpose la fin de Video1 (0 si CLEAN/UNRELATED). */
        public final long skipMsInSecondVideo;
        /** Niveau de confiance [0..100]. */
        public final int confidence;

        public VideoRelation(RelationType type, long skipMs, int confidence) {
            this.type              = type;
            this.skipMsInSecondVideo = skipMs;
            this.confidence        = confidence;
        }
    }

    /**
     * Returns CLEAN with confidence 30 when either duration is unreadable, OVERLAP when the end
     * frames of path1 are found again in path2, and otherwise CLEAN or UNRELATED from a single
     * end/start frame comparison; any exception yields CLEAN with confidence 0, so the merge still
     * proceeds as a direct join. It decodes up to about 120 frames synchronously, which is why
     * mergeVideoParts runs it off the main thread.
     */
    private static VideoRelation analyzeVideoRelation(String path1, String path2) {
        MediaMetadataRetriever retriever1 = new MediaMetadataRetriever();
        MediaMetadataRetriever retriever2 = new MediaMetadataRetriever();

        try {
            retriever1.setDataSource(path1);
            retriever2.setDataSource(path2);

            // parseLongSafe turns a missing or non-numeric duration into -1, which the check below
            // catches.
            long durationMs1 = parseLongSafe(retriever1.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION));
            long durationMs2 = parseLongSafe(retriever2.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION));

            if (durationMs1 <= 0 || durationMs2 <= 0) {
                return new VideoRelation(RelationType.CLEAN, 0, 30);
            }

            final int SAMPLES = 5;

            // ── Frames de fin de Video1
            long endWindowMs = 3000;
            // Five samples spaced 600 ms apart across the last 3 s; for a 10 000 ms video,
            // end1Times are 9900, 9300, 8700, 8100 and 7500, and clamping to 0 only matters for
            // videos shorter than 2.6 s.
            long step1       = endWindowMs / SAMPLES;

            long[]    end1Times = new long[SAMPLES];
            long[]    end1Hashes  = new long[SAMPLES];
            boolean[] end1Usable  = new boolean[SAMPLES];

            for (int i = 0; i < SAMPLES; i++) {
                end1Times[i] = Math.max(0, durationMs1 - 100 - i * step1);
                Bitmap bmp = retriever1.getFrameAtTime(end1Times[i] * 1000,
                        MediaMetadataRetriever.OPTION_CLOSEST);
                // A frame that cannot be decoded keeps hash 0 and usable false from the array
                // defaults, so it casts no vote.
                if (bmp != null) {
                    end1Hashes[i] = computeDHash(bmp);
                    // Flat frames (black, white or grey) are excluded because their hashes say
                    // little about content and would match any other flat frame.
                    end1Usable[i] = !isMostlyUniform(bmp);
                    bmp.recycle();
                }
            }

            // ── Frames réparties sur Video2
            long fullWindowMs = Math.min(durationMs2, 95_000L);
            // Scans at most the first 95 s of the second video in about 100 steps of at least 300
            // ms: 60 000 ms gives step 600 and 101 samples, 20 000 ms gives step 300 and 67
            // samples, and anything of 95 s or more gives step 950.
            long step2        = Math.max(300, fullWindowMs / 100);
            int  nSamples2    = (int) (fullWindowMs / step2) + 1;
            // With a step of at least 300 ms this only applies to windows under 900 ms; a 500 ms
            // video gives 2 samples, raised to 4.
            if (nSamples2 < SAMPLES - 1) nSamples2 = SAMPLES - 1;

            long[]    start2Times   = new long[nSamples2];
            long[]    start2Hashes  = new long[nSamples2];
            boolean[] start2Usable  = new boolean[nSamples2];

            for (int i = 0; i < nSamples2; i++) {
                // Clamping keeps extra samples inside the video, so they repeat its last frame.
                start2Times[i] = Math.min(i * step2, durationMs2 - 1);
                Bitmap bmp = retriever2.getFrameAtTime(start2Times[i] * 1000,
                        MediaMetadataRetriever.OPTION_CLOSEST);
                if (bmp != null) {
                    start2Hashes[i] = computeDHash(bmp);
                    start2Usable[i] = !isMostlyUniform(bmp);
                    bmp.recycle();
                }
            }

            // ── Matching : chaque frame de Video1 contre toutes les frames de Video2
            final int    THRESHOLD    = 14;   // ~22 % de bits différents
            // Votes whose offsets lie within three sampling steps count as agreeing, e.g. 1800 ms
            // when step2 is 600.
            final long   SPATIAL_TOL  = step2 * 3L;

            long[]    offsetVotes     = new long[SAMPLES];
            int[]     dHammingVotes   = new int[SAMPLES];
            boolean[] match1Usable    = new boolean[SAMPLES];

            // Each usable end frame takes the closest usable frame of the second video by Hamming
            // distance; on equal distance the earliest j wins because the comparison is strict.
            for (int i = 0; i < SAMPLES; i++) {
                if (!end1Usable[i]) continue;

                int    bestDist  = Integer.MAX_VALUE;
                int    bestIdx2  = -1;

                for (int j = 0; j < nSamples2; j++) {
                    if (!start2Usable[j]) continue;
                    int dist = hammingDistance(end1Hashes[i], start2Hashes[j]);
                    if (dist < bestDist) {
                        bestDist = dist;
                        bestIdx2 = j;
                    }
                }

                if (bestIdx2 >= 0 && bestDist <= THRESHOLD) {
                    // Offset maps a time in the first video to the second: frame 9300 matched at
                    // 1200 gives -8100, so video-2 time = video-1 time - 8100.
                    offsetVotes[i]   = start2Times[bestIdx2] - end1Times[i];
                    dHammingVotes[i] = bestDist;
                    match1Usable[i]  = true;
                }
            }

            // Each vote gathers every vote within SPATIAL_TOL, itself included, and is replaced by
            // their mean; the largest group wins and ties go to the group with the smaller best
            // distance. Offsets -8100, -8000, -7900 and +3000 with a tolerance of 1800 give a
            // group of 3 with mean -8000.
            int    bestCluster = 0;
            long   bestOffset  = 0;
            int    bestDist2   = Integer.MAX_VALUE;

            for (int i = 0; i < SAMPLES; i++) {
                if (!match1Usable[i]) continue;
                long offA   = offsetVotes[i];
                int  count  = 0;
                long sumOff = 0;
                int  minDist = Integer.MAX_VALUE;

                for (int j = 0; j < SAMPLES; j++) {
                    if (match1Usable[j] && Math.abs(offsetVotes[j] - offA) <= SPATIAL_TOL) {
                        count++;
                        sumOff += offsetVotes[j];
                        if (dHammingVotes[j] < minDist) minDist = dHammingVotes[j];
                    }
                }
                if (count > 0) offA = sumOff / count;

                if (count > bestCluster || (count == bestCluster && minDist < bestDist2)) {
                    bestCluster = count;
                    bestOffset  = offA;
                    bestDist2   = minDist;
                }
            }

            // Where the last instant of the first video falls in the second; 10 000 ms with offset
            // -8000 lands at 2000 ms. An overlap needs that point inside the second video and
            // either two agreeing votes or one vote with distance 8 or less.
            long alignedPositionInV2Ms = durationMs1 + bestOffset;
            boolean overlapFound = (alignedPositionInV2Ms >= 0 && alignedPositionInV2Ms < durationMs2)
                    && (bestCluster >= 2 || (bestCluster == 1 && bestDist2 <= 8));

            if (overlapFound) {
                // Refinement hashes a frame 80 ms before the end of the first video, falling back
                // to 300 ms before the end when that frame is flat.
                long refineCenterMs = durationMs1 - 80;
                long refineStart1   = Math.max(0, refineCenterMs);

                Bitmap frame1 = retriever1.getFrameAtTime(refineStart1 * 1000,
                        MediaMetadataRetriever.OPTION_CLOSEST);
                if (frame1 != null && isMostlyUniform(frame1)) {
                    frame1.recycle();
                    refineStart1 = Math.max(0, durationMs1 - 300);
                    frame1 = retriever1.getFrameAtTime(refineStart1 * 1000L,
                            MediaMetadataRetriever.OPTION_CLOSEST);
                }
                if (frame1 != null) {
                    long frame1Hash = computeDHash(frame1);
                    boolean frame1Usable = !isMostlyUniform(frame1);
                    frame1.recycle();

                    if (frame1Usable) {
                        // Affinage : recherche fine autour de la position estimée dans Video2
                        long refineAnchorMs     = refineStart1 + bestOffset;
                        long refineBestCenterMs = refineAnchorMs;
                        int  refinedBestDist    = Integer.MAX_VALUE;
                        long refineStep         = 40;
                        long refineWindow       = 200;

                        for (long delta = -refineWindow; delta <= refineWindow; delta += refineStep) {
                            long candidateMs = refineAnchorMs + delta;
                            if (candidateMs < 0 || candidateMs >= durationMs2) continue;
                            Bitmap frame2 = retriever2.getFrameAtTime(candidateMs * 1000,
                                    MediaMetadataRetriever.OPTION_CLOSEST);
                            if (frame2 == null) continue;
                            long h2 = computeDHash(frame2);
                            frame2.recycle();
                            int dist = hammingDistance(frame1Hash, h2);
                            if (dist < refinedBestDist) {
                                refinedBestDist  = dist;
                                refineBestCenterMs = candidateMs;
                            }
                        }

                        // A refined match is kept only within 150 ms of the coarse estimate;
                        // refineStart1 9920 matched at 1960 gives 10 000 + (1960 - 9920) = 2040,
                        // 40 ms from 2000, so the offset becomes -7960. Distances 15 to 24 keep
                        // the coarse estimate, above 24 cancel the overlap, and so does a scan in
                        // which no candidate decoded.
                        if (refinedBestDist <= 14) {
                            long refinedSkipMs = durationMs1 + (refineBestCenterMs - refineStart1);
                            if (Math.abs(refinedSkipMs - (durationMs1 + bestOffset)) <= 150) {
                                bestOffset = refinedSkipMs - durationMs1;
                                bestDist2  = refinedBestDist;
                            }
                        } else if (refinedBestDist > 24) {
                            overlapFound = false;
                        }
                    }
                }

                if (overlapFound) {
                    // Skips 220 ms past the matched point, within [0, duration2 - 100]; the
                    // example gives 2040 + 220 = 2260 ms. Confidence loses 4 per differing bit
                    // with a floor of 50, so distance 3 gives 88 and distance 14 gives 50.
                    long skipMs              = Math.max(0, Math.min(durationMs1 + bestOffset + 220, durationMs2 - 100));
                    int  confidence          = Math.max(50, 100 - bestDist2 * 4);
                    return new VideoRelation(RelationType.OVERLAP, skipMs, confidence);
                }
            }

            // ── Pas de chevauchement : comparaison du hash et de la luminosité
            long checkMs1 = Math.max(0, durationMs1 - 100);
            // Compares the frame 100 ms before the end of the first video with the frame 100 ms
            // into the second, or its last millisecond if shorter.
            long checkMs2 = Math.min(100, durationMs2 - 1);

            Bitmap bmp1 = retriever1.getFrameAtTime(checkMs1 * 1000,
                    MediaMetadataRetriever.OPTION_CLOSEST);
            Bitmap bmp2 = retriever2.getFrameAtTime(checkMs2 * 1000,
                    MediaMetadataRetriever.OPTION_CLOSEST);

            if (bmp1 != null && bmp2 != null) {
                long h1 = computeDHash(bmp1);
                long h2 = computeDHash(bmp2);
                int  l1 = averageBrightness(bmp1);
                int  l2 = averageBrightness(bmp2);
                bmp1.recycle(); bmp2.recycle();

                int hashSim     = hammingDistance(h1, h2);
                int brightSim   = Math.abs(l1 - l2);

                // Close hash and brightness give CLEAN 75, a looser match gives CLEAN 55, and only
                // here can UNRELATED be returned, e.g. a hash distance of 40 regardless of
                // brightness.
                if (hashSim <= 22 && brightSim < 45) {
                    return new VideoRelation(RelationType.CLEAN, 0, 75);
                } else if (brightSim < 70 && hashSim <= 34) {
                    return new VideoRelation(RelationType.CLEAN, 0, 55);
                } else {
                    return new VideoRelation(RelationType.UNRELATED, 0, 15);
                }
            }

            // Reached when one frame failed to decode; the other is still freed before the neutral
            // result.
            if (bmp1 != null) bmp1.recycle();
            if (bmp2 != null) bmp2.recycle();

            return new VideoRelation(RelationType.CLEAN, 0, 30);

        } catch (Exception e) {
            return new VideoRelation(RelationType.CLEAN, 0, 0);
        } finally {
            // Runs on every return path, and each release is guarded separately so a failure on
            // one still frees the other.
            try { retriever1.release(); } catch (Exception ignored) {}
            try { retriever2.release(); } catch (Exception ignored) {}
        }
    }

    // ─── Helpers de hachage / luminance ──────────────────────────────────────────

    private static long computeDHash(Bitmap source) {
        // A 9x8 thumbnail yields 8 left/right comparisons per row, 64 bits that exactly fill a
        // long.
        Bitmap tiny = Bitmap.createScaledBitmap(source, 9, 8, true);
        long hash = 0;
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                int left  = grayscale(tiny.getPixel(x,     y));
                int right = grayscale(tiny.getPixel(x + 1, y));
                // Bits are shifted in row by row, so the top-left comparison ends up as the most
                // significant bit; a bit is set when the left pixel is darker, which makes the
                // hash depend on gradients rather than absolute brightness or size.
                hash <<= 1;
                if (left < right) hash |= 1L;
            }
        }
        // createScaledBitmap can hand back the source itself when sizes already match, and the
        // caller still owns and recycles that one.
        if (tiny != source) tiny.recycle();
        return hash;
    }

    private static int grayscale(int pixel) {
        int r = (pixel >> 16) & 0xFF;
        int g = (pixel >>  8) & 0xFF;
        int b =  pixel        & 0xFF;
        // Integer luma with weights 0.30/0.59/0.11 on the RGB bytes, alpha ignored, range 0..255;
        // white gives 25500 / 100 = 255 and pure red gives 76.
        return (30 * r + 59 * g + 11 * b) / 100;
    }

    private static int hammingDistance(long h1, long h2) {
        // Number of differing bits, from 0 for identical hashes to 64.
        return Long.bitCount(h1 ^ h2);
    }

    private static int averageBrightness(Bitmap bmp) {
        Bitmap small = Bitmap.createScaledBitmap(bmp, 16, 16, true);
        long sum = 0;
        for (int y = 0; y < 16; y++)
            for (int x = 0; x < 16; x++)
                sum += grayscale(small.getPixel(x, y));
        if (small != bmp) small.recycle();
        // Mean luma over the 16 x 16 = 256 pixels of the thumbnail, so 0..255.
        return (int) (sum / 256);
    }

    /**
     * Treats a frame as flat when the luma spread over an 8x8 thumbnail is under 20; a frame
     * ranging from 10 to 25 qualifies.
     */
    private static boolean isMostlyUniform(Bitmap bitmap) {
        Bitmap small = Bitmap.createScaledBitmap(bitmap, 8, 8, true);
        int minLum = 255, maxLum = 0;
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                int lum = grayscale(small.getPixel(x, y));
                if (lum < minLum) minLum = lum;
                if (lum > maxLum) maxLum = lum;
            }
        }
        if (small != bitmap) small.recycle();
        // Contraste très faible → image quasi-uniforme (noire/blanche/grise)
        return (maxLum - minLum) < 20;
    }

    private static long parseLongSafe(String s) {
        // Long.parseLong throws on null as well as on non-numeric text, so a missing metadata
        // value also becomes -1.
        try { return Long.parseLong(s); } catch (Exception e) { return -1; }
    }

    /**
     * French status text sent through onInfo after the analysis; OVERLAP reports the skip in ms.
     */
    private static String describeRelation(VideoRelation rel) {
        switch (rel.type) {
            case OVERLAP:   return "Chevauchement détecté → " + rel.skipMsInSecondVideo + " ms coupés dans la 2ᵉ vidéo (confiance " + rel.confidence + "%)";
            case CLEAN:     return "Coupure propre : assemblage direct (confiance " + rel.confidence + "%)";
            case UNRELATED: return "Vidéos sans rapport visible";
            default:        return "Analyse indéterminée";
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // mergeVideoParts
    // ═══════════════════════════════════════════════════════════════════════════

    /**
     * @param mode     1 = fondu blanc  2 = fondu bleu  autre = direct
     * @param quality  0/3 = 480p  1 = 720p  3 = audio seul
     */
    public static void mergeVideoParts(Context context, String v1Path, String v2Path,
                                       int mode, int quality,
                                       boolean addWatermark, String outputPath,
                                       ProcessingCallback callback) {
        // Existence is checked on the caller's thread and reported synchronously there; a null
        // v2Path skips analysis and exports the first video alone.
        File file1 = new File(v1Path);
        File file2 = v2Path != null ? new File(v2Path) : null;

        if (!file1.exists() || (file2 != null && !file2.exists())) {
            if (callback != null) callback.onError(new Exception("Fichiers vidéo introuvables."));
            return;
        }

        // Every callback from this method is posted here, so listeners always run on the main
        // thread.
        final Handler handler = new Handler(Looper.getMainLooper());

        // Frame decoding for the analysis is slow, so it runs on its own thread; only the export
        // setup returns to the main looper.
        new Thread(() -> {
            try {
                VideoRelation relation = null;

                if (file2 != null) {
                    // Sizes more than 600 px apart, or unreadable tracks, stop the join before any
                    // frames are decoded.
                    if (!checkVideosCompatibility(v1Path, v2Path)) {
                        handler.post(() -> {
                            if (callback != null) callback.onError(new Exception(
                                    "Résolutions incompatibles : ces vidéos n'ont vraisemblablement aucun rapport."));
                        });
                        return;
                    }

                    if (callback != null)
                        handler.post(() -> callback.onInfo("Analyse des deux vidéos en cours..."));

                    relation = analyzeVideoRelation(v1Path, v2Path);

                    if (callback != null) {
                        final VideoRelation finalRel = relation;
                        handler.post(() -> callback.onInfo(describeRelation(finalRel)));
                    }

                    // Only UNRELATED aborts; CLEAN and OVERLAP both continue to doMerge.
                    if (relation.type == RelationType.UNRELATED) {
                        handler.post(() -> {
                            if (callback != null) callback.onError(new Exception(
                                    "Ces deux vidéos semblent sans rapport. Raccollage impossible."));
                        });
                        return;
                    }
                }

                // doMerge is posted so the Transformer is built and started on the main looper
                // thread, the same thread whose handler polls it in launchTransformer.
                final VideoRelation finalRelation = relation;
                handler.post(() -> doMerge(context, file1, file2, finalRelation,
                        mode, quality, addWatermark, outputPath, callback));

            } catch (Exception e) {
                // Exceptions from the worker thread are delivered on the main thread like every
                // other callback.
                handler.post(() -> { if (callback != null) callback.onError(e); });
            }
        }, "VideoRelationAnalyzer").start();
    }

    /**
     * Builds one sequence of one or two items and exports it; any exception while building is
     * reported through onError on the calling thread.
     */
    private static void doMerge(Context context, File file1, File file2,
                                VideoRelation relation, int mode, int quality,
                                boolean addWatermark, String outputPath,
                                ProcessingCallback callback) {
        try {
            List<Effect> v1Effects = new ArrayList<>();

            // Quality 0 or 3 scales to 480 px height, 1 to 720 px, and any other value keeps the
            // source size.
            if (quality == 0 || quality == 3) {
                v1Effects.add(Presentation.createForHeight(480));
            } else if (quality == 1) {
                v1Effects.add(Presentation.createForHeight(720));
            }

            if (addWatermark) {
                Bitmap watermarkBmp = BitmapFactory.decodeResource(
                        context.getResources(), R.drawable.back);
                if (watermarkBmp != null) {
                    v1Effects.add(new OverlayEffect(
                            ImmutableList.<TextureOverlay>of(new WatermarkOverlay(watermarkBmp))));
                }
            }

            MediaItem mi1       = MediaItem.fromUri(Uri.fromFile(file1));
            // No audio processors; the list holds only video effects.
            EditedMediaItem emi1 = new EditedMediaItem.Builder(mi1)
                    .setEffects(new Effects(ImmutableList.of(), ImmutableList.copyOf(v1Effects)))
                    .build();

            List<EditedMediaItem> items = new ArrayList<>();
            items.add(emi1);

            // On the merge path relation is non-null exactly when file2 is, so both conditions
            // hold together.
            if (file2 != null && relation != null) {
                MediaItem.Builder mi2Builder = new MediaItem.Builder()
                        .setUri(Uri.fromFile(file2));

                if (relation.type == RelationType.OVERLAP
                        && relation.skipMsInSecondVideo > 0) {
                    // The second video starts at the computed skip; setStartsAtKeyFrame(false)
                    // keeps the cut from being treated as lying on a key frame.
                    mi2Builder.setClippingConfiguration(
                            new MediaItem.ClippingConfiguration.Builder()
                                    .setStartPositionMs(relation.skipMsInSecondVideo)
                                    .setStartsAtKeyFrame(false)
                                    .build()
                    );
                }

                MediaItem mi2 = mi2Builder.build();
                // The second item starts from the same scaling and watermark so both parts match.
                List<Effect> v2Effects = new ArrayList<>(v1Effects);

                // Fades are added only on non-overlapping joins: mode 1 is white over 800 ms, mode
                // 2 light blue over 1000 ms, any other mode is a hard cut.
                if (relation.type != RelationType.OVERLAP) {
                    if (mode == 1) {
                        // A small solid-colour bitmap is enough as the source of a single-colour
                        // overlay.
                        Bitmap whiteBmp = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
                        whiteBmp.eraseColor(Color.WHITE);
                        v2Effects.add(new OverlayEffect(
                                ImmutableList.<TextureOverlay>of(
                                        new FadeInTransitionOverlay(whiteBmp, 800))));
                    } else if (mode == 2) {
                        Bitmap blueBmp = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
                        blueBmp.eraseColor(Color.parseColor("#88CCFF"));
                        v2Effects.add(new OverlayEffect(
                                ImmutableList.<TextureOverlay>of(
                                        new FadeInTransitionOverlay(blueBmp, 1000))));
                    }
                }

                EditedMediaItem emi2 = new EditedMediaItem.Builder(mi2)
                        .setEffects(new Effects(ImmutableList.of(), ImmutableList.copyOf(v2Effects)))
                        .build();
                items.add(emi2);
            }

            // One sequence plays its items back to back, giving the joined result.
            EditedMediaItemSequence sequence = new EditedMediaItemSequence(items);
            // Forces an audio track so that items without audio still join to a single output with
            // audio.
            Composition composition = new Composition.Builder(Arrays.asList(sequence))
                    .experimentalSetForceAudioTrack(true).build();

            Transformer.Builder builder = new Transformer.Builder(context);
            // Quality 3 drops the video and encodes the audio as AAC, on top of the 480 p scaling
            // set above.
            if (quality == 3) {
                builder.setRemoveVideo(true);
                builder.setAudioMimeType(MimeTypes.AUDIO_AAC);
            }

            launchTransformer(builder.build(), composition, outputPath, callback);

        } catch (Exception e) {
            if (callback != null) callback.onError(e);
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // cutVideoPart : découpe via setClippingConfiguration
    // ═══════════════════════════════════════════════════════════════════════════

    public static void cutVideoPart(Context context, String videoPath,
                                    long startMs, long endMs,
                                    String outputPath, ProcessingCallback callback) {
        // Content URIs are used as given and anything else is read as a file path; unlike the
        // other entry points, the file is not checked for existence.
        try {
            Uri uri = videoPath.startsWith("content://")
                    ? Uri.parse(videoPath) : Uri.fromFile(new File(videoPath));

            // Start and end are passed on unchecked; no effects are added, so only the clipped
            // range is exported.
            MediaItem.ClippingConfiguration clipConfig =
                    new MediaItem.ClippingConfiguration.Builder()
                            .setStartPositionMs(startMs)
                            .setEndPositionMs(endMs)
                            .build();

            MediaItem mi = new MediaItem.Builder()
                    .setUri(uri)
                    .setClippingConfiguration(clipConfig)
                    .build();

            EditedMediaItem emi      = new EditedMediaItem.Builder(mi).build();
            EditedMediaItemSequence seq = new EditedMediaItemSequence(Arrays.asList(emi));
            Composition comp         = new Composition.Builder(Arrays.asList(seq)).build();

            launchTransformer(new Transformer.Builder(context).build(), comp, outputPath, callback);

        } catch (Exception e) {
            if (callback != null) callback.onError(e);
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // createStoryFromMedia
    // ═══════════════════════════════════════════════════════════════════════════

    public static void createStoryFromMedia(Context context, List<String> mediaPaths,
                                            int quality, boolean addWatermark,
                                            String outputPath, ProcessingCallback callback) {
        // All items share one effect list, so every photo and video gets the same scaling and
        // watermark.
        try {
            List<EditedMediaItem> items = new ArrayList<>();
            List<Effect> effects        = new ArrayList<>();

            // Unlike doMerge, any quality other than 0 or 3 here becomes 720 p rather than the
            // source size.
            if (quality == 0 || quality == 3) {
                effects.add(Presentation.createForHeight(480));
            } else {
                effects.add(Presentation.createForHeight(720));
            }

            if (addWatermark) {
                Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.back);
                if (bmp != null) {
                    effects.add(new OverlayEffect(
                            ImmutableList.<TextureOverlay>of(new WatermarkOverlay(bmp))));
                }
            }

            for (String path : mediaPaths) {
                File file = new File(path);
                // Missing files are skipped silently; only an empty result is an error.
                if (!file.exists()) continue;

                // Photos are recognised by extension alone, case-insensitively; everything else is
                // treated as video.
                String lowerPath = path.toLowerCase();
                boolean isPhoto  = lowerPath.endsWith(".jpg")  || lowerPath.endsWith(".jpeg")
                        || lowerPath.endsWith(".png")  || lowerPath.endsWith(".webp");

                MediaItem.Builder miBuilder = new MediaItem.Builder().setUri(Uri.fromFile(file));

                if (isPhoto) {
                    // Each still shows for 3000 ms, and its MIME type follows the extension, with
                    // JPEG for .jpg and .jpeg.
                    miBuilder.setImageDurationMs(3000);
                    if      (lowerPath.endsWith(".png"))  miBuilder.setMimeType(MimeTypes.IMAGE_PNG);
                    else if (lowerPath.endsWith(".webp")) miBuilder.setMimeType(MimeTypes.IMAGE_WEBP);
                    else                                   miBuilder.setMimeType(MimeTypes.IMAGE_JPEG);
                }
                MediaItem mi = miBuilder.build();

                EditedMediaItem.Builder emiBuilder = new EditedMediaItem.Builder(mi)
                        .setEffects(new Effects(ImmutableList.of(), ImmutableList.copyOf(effects)));

                if (isPhoto) {
                    // Stills also get a 3 000 000 µs duration, matching the 3000 ms above,
                    // rendered at 30 frames per second.
                    emiBuilder.setDurationUs(3_000_000L).setFrameRate(30);
                }
                items.add(emiBuilder.build());
            }

            if (items.isEmpty()) {
                if (callback != null) callback.onError(new Exception("Aucun média valide fourni."));
                return;
            }

            EditedMediaItemSequence sequence = new EditedMediaItemSequence(items);
            Composition composition = new Composition.Builder(Arrays.asList(sequence))
                    .experimentalSetForceAudioTrack(true).build();

            Transformer.Builder builder = new Transformer.Builder(context);
            if (quality == 3) {
                builder.setRemoveVideo(true);
                builder.setAudioMimeType(MimeTypes.AUDIO_AAC);
            }
            launchTransformer(builder.build(), composition, outputPath, callback);

        } catch (Exception e) {
            if (callback != null) callback.onError(e);
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // Moteur Transformer commun
    // ═══════════════════════════════════════════════════════════════════════════

    private static void launchTransformer(Transformer transformer, Composition composition,
                                          String outputPath, ProcessingCallback callback) {
        // Start time feeds the remaining-time estimate, measured from the start call.
        final long startTime       = System.currentTimeMillis();
        final Handler handler       = new Handler(Looper.getMainLooper());
        final ProgressHolder holder = new ProgressHolder();

        final Runnable progressRunnable = new Runnable() {
            @Override
            public void run() {
                // getProgress fills holder only when the state is AVAILABLE.
                int state = transformer.getProgress(holder);
                if (state == Transformer.PROGRESS_STATE_AVAILABLE) {
                    int progress = holder.progress;
                    String msg = "Calcul en cours...";
                    // Estimates start above 2 % to avoid wild early figures; 10 % after 6000 ms
                    // gives a total of 600 * 100 = 60 000 ms and "54 sec" remaining.
                    if (progress > 2) {
                        long elapsed   = System.currentTimeMillis() - startTime;
                        long totalEst  = (elapsed / progress) * 100;
                        msg = "Temps restant : " + ((totalEst - elapsed) / 1000) + " sec";
                    }
                    if (callback != null) callback.onProgress(progress, msg);
                }
                // Polling continues for every state other than UNAVAILABLE; the listener's
                // removeCallbacks ends the loop on completion or error.
                if (state != Transformer.PROGRESS_STATE_UNAVAILABLE) {
                    handler.postDelayed(this, 500);
                }
            }
        };

        transformer.addListener(new Transformer.Listener() {
            @Override
            public void onCompleted(Composition c, ExportResult r) {
                // Stopping the poll first keeps onProgress from arriving after onSuccess.
                handler.removeCallbacks(progressRunnable);
                if (callback != null) callback.onSuccess(outputPath);
            }
            @Override
            public void onError(Composition c, ExportResult r, ExportException ex) {
                handler.removeCallbacks(progressRunnable);
                if (callback != null) callback.onError(ex);
            }
        });

        // Export starts before the first poll, so that poll sees a running export; outputPath is
        // used directly as the destination file.
        transformer.start(composition, outputPath);
        handler.post(progressRunnable);
    }

    // ─── Utilitaire de compatibilité résolution ───────────────────────────────────
    private static boolean checkVideosCompatibility(String v1, String v2) {
        // Returns false when either file lacks a video track or anything fails to read, so
        // unreadable files block a merge.
        MediaExtractor ext1 = new MediaExtractor();
        MediaExtractor ext2 = new MediaExtractor();
        try {
            ext1.setDataSource(v1);
            ext2.setDataSource(v2);
            MediaFormat f1 = null, f2 = null;
            for (int i = 0; i < ext1.getTrackCount(); i++) {
                MediaFormat f = ext1.getTrackFormat(i);
                // Only the first video track of each file is compared.
                if (f.getString(MediaFormat.KEY_MIME).startsWith("video/")) { f1 = f; break; }
            }
            for (int i = 0; i < ext2.getTrackCount(); i++) {
                MediaFormat f = ext2.getTrackFormat(i);
                if (f.getString(MediaFormat.KEY_MIME).startsWith("video/")) { f2 = f; break; }
            }
            if (f1 == null || f2 == null) return false;

            int w1 = f1.getInteger(MediaFormat.KEY_WIDTH),  h1 = f1.getInteger(MediaFormat.KEY_HEIGHT);
            int w2 = f2.getInteger(MediaFormat.KEY_WIDTH),  h2 = f2.getInteger(MediaFormat.KEY_HEIGHT);

            // Both width and height must be within 600 px: 1080x1920 against 720x1280 differs by
            // 360 and 640, so it fails on height.
            return Math.abs(w1 - w2) <= 600 && Math.abs(h1 - h2) <= 600;
        } catch (Exception e) {
            return false;
        } finally {
            // Each extractor is released separately so that a failure on one still frees the
            // other.
            try { ext1.release(); } catch (Exception ignored) {}
            try { ext2.release(); } catch (Exception ignored) {}
        }
    }
}
