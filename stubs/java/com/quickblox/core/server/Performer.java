// Stand-in for the QuickBlox SDK (not served by any registry): a request to the in-process server, run now or answered on the main thread.
package com.quickblox.core.server;

import android.os.Bundle;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;

public abstract class Performer<T> {

    /** The server's work, done in the calling thread as the current device. */
    protected abstract T run() throws QBResponseException;

    public T perform() throws QBResponseException {
        return run();
    }

    /** Does the work now and hands the answer to the callback on the main thread. */
    public void performAsync(final QBEntityCallback<T> callback) {
        Backend.Device device = Backend.device();
        try {
            final T result = run();
            Backend.post(device, () -> callback.onSuccess(result, new Bundle()));
        } catch (final QBResponseException e) {
            Backend.post(device, () -> callback.onError(e));
        }
    }
}
