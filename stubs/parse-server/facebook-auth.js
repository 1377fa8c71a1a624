// Stand-in for Facebook's token check (a sign-in service, not rebuilt): parse-server's facebook
// auth calls this instead of graph.facebook.com. It accepts the authData that ParseFacebookUtils
// sends for the Facebook SDK stand-in's access token, {id, access_token[, expiration_date]}, when
// the id and the token are both given; it cannot ask Facebook whether the token is genuine.
// (Parse is the global that parse-server sets.)
module.exports = {
    validateAuthData(authData) {
        if (authData && typeof authData.id === 'string' && authData.id !== ''
                && typeof authData.access_token === 'string' && authData.access_token !== '') {
            return Promise.resolve();
        }
        return Promise.reject(new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'Facebook auth is invalid for this user.'));
    }
};
