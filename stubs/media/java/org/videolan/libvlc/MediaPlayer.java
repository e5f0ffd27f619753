// Plain stand-in for LibVLC (the real library is not served by any registry reachable here).
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpLoad;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * Shows nothing: play() reads the media's address over HTTP(S) in the background, with the
 * cookie, user agent and referrer from its options. Opening and Buffering come first, Playing on
 * the first body byte (the time then following wall time), EndReached when the body ends,
 * EncounteredError on an HTTP error or I/O failure. The answer's X-Content-Duration gives the
 * length and X-Audio-Tracks the audio tracks. Events go through the main looper; none come from
 * a read that setMedia, stop, a new play() or release has since replaced.
 */
public class MediaPlayer {
    private static final String[][] HTTP_OPTIONS = {
            {":http-cookie=", "Cookie"}, {":http-user-agent=", "User-Agent"}, {":http-referrer=", "Referer"}};
    private static final TrackDescription[] NO_TRACKS = new TrackDescription[0];

    private final Handler main = new Handler(Looper.getMainLooper());
    private EventListener listener;
    private Media media;
    private HttpLoad load;
    private int generation;
    private boolean released;
    private boolean started;
    private boolean wantPlay;
    private long timeMs;
    private long clockStartMs;
    private long lengthMs;
    private TrackDescription[] audioTracks = NO_TRACKS;
    private int audioTrack = -1;

    /**
     * The LibVLC instance is ignored and no native player is created, so nothing is decoded, shown
     * or heard.
     */
    public MediaPlayer(LibVLC libVlc) {}

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    /** Nothing is drawn, so the views are only accepted. */
    public void attachViews(VLCVideoLayout layout, Object displayManager, boolean enableSubtitles,
                            boolean useTextureView) {}

    public void detachViews() {}

    public void setMedia(Media media) {
        reset();
        this.media = media;
    }

    public void play() {
        if (released || media == null) return;
        if (load != null) {
            if (wantPlay) return;
            fold();
            wantPlay = true;
            if (started) emit(Event.Playing);
            return;
        }
        reset();
        wantPlay = true;
        emit(Event.Opening);
        // LibVLC's Buffering events carry a fill percentage, but this one carries only its type,
        // and no further Buffering events follow it.
        emit(Event.Buffering);
        Map<String, String> headers = new HashMap<>();
        for (String option : media.options) {
            for (String[] http : HTTP_OPTIONS) {
                if (option.startsWith(http[0])) headers.put(http[1], option.substring(http[0].length()));
            }
        }
        int owner = generation;
        load = new DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)
                .setDefaultRequestProperties(headers).load(media.uri, new HttpLoad.Sink() {
                    private volatile long length;
                    private volatile TrackDescription[] tracks = NO_TRACKS;
                    private boolean first = true;

                    @Override public void opened(HttpURLConnection connection) {
                        length = Math.max(0, HttpLoad.durationMs(connection));
                        tracks = parseTracks(connection.getHeaderField("X-Audio-Tracks"));
                    }

                    @Override public void data(byte[] buffer, int size) {
                        if (!first) return;
                        first = false;
                        onMain(owner, () -> {
                            fold();
                            started = true;
                            lengthMs = length;
                            audioTracks = tracks;
                            audioTrack = tracks.length > 0 ? tracks[0].id : -1;
                            if (wantPlay) deliver(Event.Playing);
                        });
                    }

                    @Override public void done(Exception error) {
                        onMain(owner, () -> {
                            fold();
                            load = null;
                            deliver(error == null ? Event.EndReached : Event.EncounteredError);
                        });
                    }
                });
    }

    public void pause() {
        if (released || load == null || !wantPlay) return;
        fold();
        wantPlay = false;
        emit(Event.Paused);
    }

    public void stop() {
        if (released) return;
        boolean active = load != null;
        reset();
        if (active) emit(Event.Stopped);
    }

    public void release() {
        reset();
        released = true;
        listener = null;
    }

    public boolean isPlaying() {
        return !released && load != null && started && wantPlay;
    }

    /**
     * Time follows the wall clock from the first body byte rather than decoded media, so it is not
     * capped at getLength() and keeps rising while data stalls.
     */
    public long getTime() {
        return timeMs + (isPlaying() ? nowMs() - clockStartMs : 0);
    }

    /**
     * Unlike LibVLC, which seeks, this only moves the reported clock, and the HTTP read carries on
     * from where it is.
     */
    public void setTime(long time) {
        timeMs = Math.max(0, time);
        clockStartMs = nowMs();
    }

    public long getLength() {
        return lengthMs;
    }

    public TrackDescription[] getAudioTracks() {
        return audioTracks.clone();
    }

    public boolean selectAudioTrack(int id) {
        for (TrackDescription track : audioTracks) {
            if (track.id == id) {
                audioTrack = id;
                return true;
            }
        }
        return false;
    }

    public int getAudioTrack() {
        return audioTrack;
    }

    /** Ends any read and forgets what it learned; events already queued for it are dropped. */
    private void reset() {
        if (load != null) load.cancel();
        load = null;
        generation++;
        started = false;
        wantPlay = false;
        timeMs = 0;
        lengthMs = 0;
        audioTracks = NO_TRACKS;
        audioTrack = -1;
    }

    /** Keeps the time reached so far before whether it is playing changes. */
    private void fold() {
        timeMs = getTime();
        clockStartMs = nowMs();
    }

    private void emit(int type) {
        onMain(generation, () -> deliver(type));
    }

    private void deliver(int type) {
        if (listener != null) listener.onEvent(new Event(type));
    }

    private void onMain(int owner, Runnable action) {
        main.post(() -> {
            if (!released && owner == generation) action.run();
        });
    }

    private static TrackDescription[] parseTracks(String header) {
        if (header == null || header.isBlank()) return NO_TRACKS;
        String[] names = header.split(",");
        TrackDescription[] tracks = new TrackDescription[names.length];
        for (int i = 0; i < names.length; i++) tracks[i] = new TrackDescription(i, names[i].trim());
        return tracks;
    }

    private static long nowMs() {
        return System.nanoTime() / 1_000_000L;
    }

    public static class Event {
        public static final int Opening = 0x102;
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;

        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }
}
