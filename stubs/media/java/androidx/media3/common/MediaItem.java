// Plain stand-in for media3 (the real library is not served by any registry reachable here).
package androidx.media3.common;

import android.net.Uri;

/** The address of a piece of media and, when known, its MIME type. */
public final class MediaItem {
    public final String uri;
    public final String mimeType;

    private MediaItem(String uri, String mimeType) {
        this.uri = uri;
        this.mimeType = mimeType;
    }

    public static MediaItem fromUri(String uri) {
        return new MediaItem(uri, null);
    }

    public static final class Builder {
        private String uri;
        private String mimeType;

        public Builder setUri(Uri uri) {
            this.uri = uri == null ? null : uri.toString();
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public MediaItem build() {
            return new MediaItem(uri, mimeType);
        }
    }
}
