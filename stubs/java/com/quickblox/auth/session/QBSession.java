// Stand-in for the QuickBlox SDK (not served by any registry): a REST session of a signed-in user.
package com.quickblox.auth.session;

public class QBSession {

    private final Integer userId;

    public QBSession(Integer userId) {
        this.userId = userId;
    }

    public Integer getUserId() {
        return userId;
    }
}
