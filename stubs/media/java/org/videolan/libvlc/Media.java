// Plain stand-in for LibVLC (the real library is not served by any registry reachable here).
package org.videolan.libvlc;

import android.net.Uri;
import java.util.ArrayList;
import java.util.List;

/** An address and its ":option=value" options; the player reads the HTTP ones. */
public class Media {
    final String uri;
    final List<String> options = new ArrayList<>();

    public Media(LibVLC libVlc, Uri uri) {
        this.uri = uri.toString();
    }

    public void addOption(String option) {
        options.add(option);
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {}

    /** The player keeps what it needs, so a released media stays playable by it. */
    public void release() {}
}
