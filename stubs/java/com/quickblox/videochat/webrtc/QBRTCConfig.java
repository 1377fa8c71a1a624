// Stand-in for the QuickBlox SDK (not served by any registry): call settings (the most opponents a call may have).
package com.quickblox.videochat.webrtc;

public class QBRTCConfig {

    private static volatile int maxOpponentsCount = 10;

    public static void setMaxOpponentsCount(Integer count) {
        maxOpponentsCount = count;
    }

    static int getMaxOpponentsCount() {
        return maxOpponentsCount;
    }
}
