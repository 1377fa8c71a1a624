// Stand-in for the QuickBlox SDK (not served by any registry): a video track without frames, with its on/off switch and renderers.
package com.quickblox.videochat.webrtc.view;

import org.webrtc.VideoRenderer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class QBRTCVideoTrack {

    private final List<VideoRenderer> renderers = new CopyOnWriteArrayList<>();
    private volatile boolean enabled = true;

    public QBRTCVideoTrack() {
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** The renderer added last, or null. */
    public VideoRenderer getRenderer() {
        return renderers.isEmpty() ? null : renderers.get(renderers.size() - 1);
    }

    public void addRenderer(VideoRenderer renderer) {
        renderers.add(renderer);
    }

    public void removeRenderer(VideoRenderer renderer) {
        renderers.remove(renderer);
    }
}
