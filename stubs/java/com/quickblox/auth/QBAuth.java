// Stand-in for the QuickBlox SDK (not served by any registry): opens a REST session for a user's credentials.
package com.quickblox.auth;

import com.quickblox.auth.session.QBSession;
import com.quickblox.auth.session.QBSessionManager;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.server.Backend;
import com.quickblox.core.server.Performer;
import com.quickblox.users.model.QBUser;

public class QBAuth {

    public static Performer<QBSession> createSession(final QBUser user) {
        return new Performer<QBSession>() {
            @Override
            protected QBSession run() throws QBResponseException {
                QBUser u = Backend.authenticate(user.getId(), user.getLogin(), user.getPassword());
                QBSession session = new QBSession(u.getId());
                QBSessionManager.getInstance().sessionCreated(session);
                return session;
            }
        };
    }
}
