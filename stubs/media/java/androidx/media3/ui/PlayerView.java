// Plain stand-in for media3 (the real library is not served by any registry reachable here).
package androidx.media3.ui;

import android.content.Context;
import android.widget.FrameLayout;
import androidx.media3.common.Player;

/** Holds its player; draws no video, no controls and no buffering spinner. */
public class PlayerView extends FrameLayout {
    public static final int SHOW_BUFFERING_NEVER = 0;
    private Player player;

    public PlayerView(Context context) {
        super(context);
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    public void setUseController(boolean useController) {}

    public void setShowBuffering(int showBuffering) {}

    public void setResizeMode(int resizeMode) {}
}
