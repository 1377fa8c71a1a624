// Stand-in for WebRTC (not served by any registry): connects a video track to the view that shows it.
package org.webrtc;

public class VideoRenderer {

    /** A view that can show video frames. */
    public interface Callbacks {
    }

    private final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }
}
