// Stand-in for the QuickBlox SDK (not served by any registry): reports upload progress in percent.
package com.quickblox.core;

public interface QBProgressCallback {

    void onProgressUpdate(int progress);
}
