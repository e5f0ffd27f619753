// Plain stand-in for LibVLC (the real library is not served by any registry reachable here).
package org.videolan.libvlc;

import android.content.Context;
import java.util.List;

/** The library instance; its options tune decoding and caching, which the stand-in does not do. */
public class LibVLC {
    public LibVLC(Context context, List<String> options) {}

    public void release() {}
}
