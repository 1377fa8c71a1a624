// Stand-in for WebRTC (not served by any registry): how video is fitted into a view.
package org.webrtc;

public class RendererCommon {

    public enum ScalingType {
        SCALE_ASPECT_FIT, SCALE_ASPECT_FILL
    }
}
