// Stand-in for the QuickBlox SDK (not served by any registry): sign up, sign in and out, and user lookup.
package com.quickblox.users;

import com.quickblox.auth.session.QBSession;
import com.quickblox.auth.session.QBSessionManager;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.server.Backend;
import com.quickblox.core.server.Performer;
import com.quickblox.users.model.QBUser;

public class QBUsers {

    public static Performer<QBUser> signUp(final QBUser user) {
        return new Performer<QBUser>() {
            @Override
            protected QBUser run() throws QBResponseException {
                return Backend.signUp(user.getLogin(), user.getPassword());
            }
        };
    }

    public static Performer<QBUser> signIn(QBUser user) {
        return signIn(user.getLogin(), user.getPassword());
    }

    public static Performer<QBUser> signIn(final String login, final String password) {
        return new Performer<QBUser>() {
            @Override
            protected QBUser run() throws QBResponseException {
                // Checks the login against the in-process Backend and records the session locally,
                // unlike the real SDK, which signs in over the QuickBlox REST API.
                QBUser u = Backend.authenticate(null, login, password);
                QBSessionManager.getInstance().sessionCreated(new QBSession(u.getId()));
                return u;
            }
        };
    }

    public static Performer<Void> signOut() {
        return new Performer<Void>() {
            @Override
            protected Void run() throws QBResponseException {
                Backend.sessionUserId();
                QBSessionManager.getInstance().sessionDeleted();
                return null;
            }
        };
    }

    public static Performer<QBUser> getUserByLogin(final String login) {
        return new Performer<QBUser>() {
            @Override
            protected QBUser run() throws QBResponseException {
                return Backend.findUser(login);
            }
        };
    }
}
