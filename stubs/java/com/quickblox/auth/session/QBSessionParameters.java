// Stand-in for the QuickBlox SDK (not served by any registry): who the current REST session belongs to.
package com.quickblox.auth.session;

public class QBSessionParameters {

    private final int userId;

    public QBSessionParameters(int userId) {
        this.userId = userId;
    }

    public int getUserId() {
        return userId;
    }
}
