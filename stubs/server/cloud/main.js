// Cloud code of the stand-in Parse server. sendControlPushWithInfo is the backend's own function
// (not in the app): it pushes userInfos to the installations on channelId.
Parse.Cloud.define('sendControlPushWithInfo', async (request) => {
  const { channelId, userInfos } = request.params || {};
  if (typeof channelId !== 'string' || channelId.length === 0) {
    throw new Parse.Error(Parse.Error.INVALID_QUERY, 'channelId (string) is required');
  }
  if (userInfos === null || typeof userInfos !== 'object') {
    throw new Parse.Error(Parse.Error.INVALID_QUERY, 'userInfos (object) is required');
  }
  await Parse.Push.send({ channels: [channelId], data: userInfos }, { useMasterKey: true });
  return { queued: true, channel: channelId };
});

// What a device's push registration does: parse-server pushes only to installations that have a
// device token, and the Android SDK sets none without the push service.
Parse.Cloud.beforeSave(Parse.Installation, (request) => {
  const inst = request.object;
  if (!inst.get('deviceToken')) {
    inst.set('deviceToken', 'standin-' + inst.get('installationId'));
    inst.set('pushType', 'gcm');
  }
});
