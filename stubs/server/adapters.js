// Stand-ins for the push and mail services (neither can be had here): they record what they would
// send, for the test routes of server.js to show.

// Push adapter contract: getValidPushTypes() and send(body, installations) giving one
// { device: { deviceType, deviceToken }, transmitted } per installation.
function createRecordingPushAdapter(deliveries) {
  return {
    getValidPushTypes() {
      return ['android', 'ios'];
    },
    send(body, installations) {
      const at = new Date().toISOString();
      return Promise.resolve(installations.map((inst) => {
        deliveries.push({ at, installationId: inst.installationId, deviceType: inst.deviceType, channels: inst.channels, data: body.data });
        return { device: { deviceType: inst.deviceType, deviceToken: inst.deviceToken }, transmitted: true };
      }));
    },
  };
}

// Mail adapter contract: sendMail({ to, subject, text }).
function createRecordingMailAdapter(mails) {
  return {
    sendMail({ to, subject, text }) {
      mails.push({ at: new Date().toISOString(), to, subject, text });
      return Promise.resolve();
    },
  };
}

module.exports = { createRecordingPushAdapter, createRecordingMailAdapter };
