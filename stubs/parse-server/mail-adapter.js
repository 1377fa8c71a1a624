// Stand-in for an e-mail service (an outside service, not rebuilt): parse-server hands it each mail
// it sends (here the password-reset mail) and it keeps them in memory; index.js lets tests read
// them at GET /test/mails?to=<address>.
const mails = [];

module.exports = {
    mails,
    sendMail({ to, subject, text }) {
        mails.push({ to, subject, text, date: new Date().toISOString() });
        return Promise.resolve();
    }
};
