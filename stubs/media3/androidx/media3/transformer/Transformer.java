/*
 * Stand-in for androidx.media3, which no registry here serves (see README): only the members the
 * app calls. The Transformer copies the inputs into the output file without re-encoding; effects
 * are kept but not drawn.
 */
package androidx.media3.transformer;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.MediaItem;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Exports a composition: the samples of its items, one after the other and clipped as asked, go
 * unchanged into an MP4 file (MediaExtractor to MediaMuxer). The listener is called on the thread
 * the Transformer was built on.
 */
public final class Transformer {

    public static final int PROGRESS_STATE_NOT_STARTED = 0;
    public static final int PROGRESS_STATE_AVAILABLE = 2;
    public static final int PROGRESS_STATE_UNAVAILABLE = 3;

    public interface Listener {
        default void onCompleted(Composition composition, ExportResult exportResult) {}
        default void onError(Composition composition, ExportResult exportResult, ExportException exportException) {}
    }

    private final Context context;
    private final boolean removeVideo;
    private final Handler callbacks = new Handler(Looper.myLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /** Percent done, or -1 while no export runs. */
    private volatile int progress = -1;

    private Transformer(Context context, boolean removeVideo) {
        this.context = context.getApplicationContext();
        this.removeVideo = removeVideo;
    }

    public static final class Builder {
        private final Context context;
        private boolean removeVideo;

        public Builder(Context context) { this.context = context; }
        public Builder setRemoveVideo(boolean remove) { removeVideo = remove; return this; }
        /** Without re-encoding the audio keeps the format it has. */
        public Builder setAudioMimeType(String mimeType) { return this; }
        public Transformer build() { return new Transformer(context, removeVideo); }
    }

    public void addListener(Listener listener) { listeners.add(listener); }

    public int getProgress(ProgressHolder holder) {
        int p = progress;
        if (p < 0) return PROGRESS_STATE_NOT_STARTED;
        holder.progress = p;
        return PROGRESS_STATE_AVAILABLE;
    }

    /**
     * media3 throws IllegalStateException when an export is already running or the call comes from
     * a thread other than the Transformer's; this stub checks neither and starts one more thread
     * on each call.
     */
    public void start(Composition composition, String outputPath) {
        progress = 0;
        new Thread(() -> {
            try {
                export(composition, outputPath);
                progress = -1;
                callbacks.post(() -> { for (Listener l : listeners) l.onCompleted(composition, new ExportResult()); });
            } catch (Exception e) {
                progress = -1;
                new File(outputPath).delete();
                ExportException error = new ExportException("Export impossible : " + e.getMessage(), e);
                callbacks.post(() -> { for (Listener l : listeners) l.onError(composition, new ExportResult(), error); });
            }
        }, "Transformer").start();
    }

    private void export(Composition composition, String outputPath) throws IOException {
        List<MediaItem> items = new ArrayList<>();
        // Items of all sequences are appended one after the other here, whereas media3 plays a
        // composition's sequences at the same time and mixes them.
        for (EditedMediaItemSequence s : composition.sequences) {
            for (EditedMediaItem e : s.editedMediaItems) items.add(e.mediaItem);
        }
        MediaMuxer muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        Map<String, Integer> outputTracks = new HashMap<>();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        long offsetUs = 0;
        try {
            for (int n = 0; n < items.size(); n++) {
                MediaItem item = items.get(n);
                // media3 turns an image item into video frames for the duration set on it; the
                // stub refuses it, so the listeners get onError.
                if (item.mimeType != null && item.mimeType.startsWith("image/")) {
                    throw new IOException("une image ne se copie pas sans encodage : " + item.uri);
                }
                MediaExtractor probe = open(item);
                List<MediaFormat> formats = new ArrayList<>();
                for (int t = 0; t < probe.getTrackCount(); t++) formats.add(probe.getTrackFormat(t));
                probe.release();
                // The first item sets the output's tracks, one video and one audio at most.
                if (n == 0) {
                    for (MediaFormat f : formats) {
                        String kind = kind(f);
                        if (kind != null && !outputTracks.containsKey(kind)) outputTracks.put(kind, muxer.addTrack(f));
                    }
                    if (outputTracks.isEmpty()) throw new IOException("aucune piste à copier dans " + item.uri);
                    muxer.start();
                }
                long startUs = item.clippingConfiguration.startPositionMs * 1000;
                long endUs = item.clippingConfiguration.endPositionMs == Long.MIN_VALUE
                        ? Long.MAX_VALUE : item.clippingConfiguration.endPositionMs * 1000;
                long lastUs = offsetUs;
                for (int t = 0; t < formats.size(); t++) {
                    Integer out = outputTracks.get(kind(formats.get(t)));
                    if (out == null) continue;
                    MediaFormat f = formats.get(t);
                    ByteBuffer buffer = ByteBuffer.allocate(f.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                            ? f.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 4 << 20);
                    MediaExtractor extractor = open(item);
                    extractor.selectTrack(t);
                    if (startUs > 0) extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    int size;
                    while ((size = extractor.readSampleData(buffer, 0)) >= 0) {
                        long timeUs = extractor.getSampleTime();
                        if (timeUs > endUs) break;
                        // media3 cuts at the exact start by re-encoding; here, with a key frame at
                        // 2 s and a start at 3 s, every sample from 2 s up to 3 s is written at
                        // offsetUs.
                        long atUs = offsetUs + Math.max(0, timeUs - startUs);
                        // An extractor's sync flag has the value of a muxer's key-frame flag.
                        info.set(0, size, atUs, extractor.getSampleFlags());
                        muxer.writeSampleData(out, buffer, info);
                        lastUs = Math.max(lastUs, atUs);
                        extractor.advance();
                    }
                    extractor.release();
                }
                // The next item starts one frame (at 30 fps) after this one's last sample.
                offsetUs = lastUs + 33_333;
                progress = (n + 1) * 100 / items.size();
            }
        } finally {
            if (!outputTracks.isEmpty()) muxer.stop();
            muxer.release();
        }
    }

    private MediaExtractor open(MediaItem item) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        if ("file".equals(item.uri.getScheme())) extractor.setDataSource(item.uri.getPath());
        else extractor.setDataSource(context, item.uri, null);
        return extractor;
    }

    /** "video" or "audio", or null for a track the export leaves out. */
    private String kind(MediaFormat f) {
        String mime = f.getString(MediaFormat.KEY_MIME);
        if (mime == null) return null;
        if (mime.startsWith("audio/")) return "audio";
        return mime.startsWith("video/") && !removeVideo ? "video" : null;
    }
}
