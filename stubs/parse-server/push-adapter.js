// Stand-in for the push service (GCM/APNs, not rebuilt): parse-server hands it each push with the
// installations it targets; it keeps them in memory, reports each as sent, and index.js lets tests
// read them at GET /test/pushes?userId=<user objectId>.
const pushes = [];

module.exports = {
    pushes,
    getValidPushTypes() {
        return ['android', 'ios'];
    },
    send(body, installations) {
        pushes.push({
            data: body.data,
            installations: installations.map(i => ({
                objectId: i.objectId, installationId: i.installationId, userId: i.userId, deviceType: i.deviceType
            })),
            date: new Date().toISOString()
        });
        return Promise.resolve(installations.map(i => ({
            transmitted: true, device: { deviceType: i.deviceType, deviceToken: i.deviceToken }
        })));
    }
};
