// The app's cloud functions, written from their callers in the app (the function name is the one
// each caller passes to ParseCloud.callFunctionInBackground). Queries run with the master key;
// users leave the server without their log-in data and e-mail (publicJSON).

const MASTER = { useMasterKey: true };

// The objects as JSON, without any user's log-in data or e-mail. (Changing the objects instead
// would make them dirty, and dirty objects leave the server as bare pointers.)
function publicJSON(value) {
  const strip = (json) => {
    if (json && typeof json === 'object') {
      if (json.className === '_User') {
        delete json.authData;
        delete json.email;
      }
      Object.values(json).forEach(strip);
    }
    return json;
  };
  const toJSON = (object) => ({ ...object.toJSON(), __type: 'Object', className: object.className });
  return strip(Array.isArray(value) ? value.map(toJSON) : toJSON(value));
}

function requireUser(request) {
  if (!request.user) {
    throw new Parse.Error(Parse.Error.SESSION_MISSING, 'A signed-in user is required');
  }
  return request.user;
}

function userPointer(user) {
  const pointer = new Parse.User();
  pointer.id = user.id;
  return pointer;
}

async function getShare(shareId) {
  // get() answers OBJECT_NOT_FOUND (101) for an unknown id.
  return new Parse.Query('Share').get(shareId, MASTER);
}

// MainActivity: the recent shares, newest first, hidden ones included (the app leaves them out).
Parse.Cloud.define('getRecentShares', async () => {
  return new Parse.Query('Share').include('pledgeObj').descending('createdAt').limit(100).find(MASTER);
});

// MainActivity and ShareSheetAdapter: the share sheets with their pledge and shares.
Parse.Cloud.define('getShareSheets', async () => {
  return new Parse.Query('ShareSheet').include(['pledgeObj', 'shareObjs']).descending('createdAt').find(MASTER);
});

// BrowseCausesActivity: active pledges with the overlays and sticker groups that crop and
// editing read from the local datastore.
Parse.Cloud.define('getActivePledges', async () => {
  return new Parse.Query('Pledge').equalTo('active', true)
    .include(['overlays', 'stickerGroups', 'stickerGroups.stickers']).ascending('createdAt').find(MASTER);
});

// BrowseFiltersFragment and AppUtils.loadFilters: the filters by priority.
Parse.Cloud.define('getFilters', async () => {
  return new Parse.Query('Filter').ascending('priority').find(MASTER);
});

// LikeButton: adds the calling user to the share's likers once.
Parse.Cloud.define('likeShare', async (request) => {
  const user = requireUser(request);
  const share = await getShare(request.params.shareId);
  const likeUsers = share.get('likeUsers') || [];
  if (!likeUsers.some((liker) => liker.id === user.id)) {
    share.set('likeUsers', likeUsers.concat([userPointer(user)]));
    await share.save(null, MASTER);
  }
  return share;
});

// BrowseShareListAdapter: a reported share is hidden from everyone.
Parse.Cloud.define('reportShare', async (request) => {
  requireUser(request);
  const share = await getShare(request.params.shareId);
  share.set({ reported: true, hidden: true });
  return share.save(null, MASTER);
});

// BrowseShareListAdapter: only the author may delete a share.
Parse.Cloud.define('deleteShare', async (request) => {
  const user = requireUser(request);
  const share = await getShare(request.params.shareId);
  if (share.get('fromUser').id !== user.id) {
    throw new Parse.Error(Parse.Error.OPERATION_FORBIDDEN, 'Only the author can delete this share');
  }
  share.set({ deleted: true, hidden: true });
  return share.save(null, MASTER);
});

// ShareActivity: records the share. Each network posted to is worth a quarter of the pledge's
// donationPerShare, as ShareActivity.recalculateDonation shows it; the amount is added to the
// pledge's total and to the user's donated, and the share to the user's shares.
Parse.Cloud.define('share', async (request) => {
  const user = requireUser(request);
  const params = request.params;
  const pledge = await new Parse.Query('Pledge').get(params.pledgeId, MASTER);
  const networks = ['gvPosted', 'fbPosted', 'twPosted', 'igPosted'].filter((flag) => params[flag] === true).length;
  const donated = networks * 0.25 * (pledge.get('donationPerShare') || 0);

  const share = new Parse.Object('Share');
  share.set({
    fromUser: userPointer(user),
    fromUserUsername: user.get('username'),
    pledgeObj: pledge,
    finalImage: params.finalImage,
    finalImageFull: params.finalImageFull,
    finalImageThumbnail: params.finalImageThumbnail,
    shareText: params.shareText,
    fbPosted: params.fbPosted,
    twPosted: params.twPosted,
    igPosted: params.igPosted,
    gvPosted: params.gvPosted,
    latitude: params.latitude,
    longitude: params.longitude,
    likeUsers: [],
    hidden: false,
    donated,
  });
  await share.save(null, MASTER);

  pledge.increment('donationTotal', donated);
  await pledge.save(null, MASTER);
  const author = await new Parse.Query(Parse.User).get(user.id, MASTER);
  author.increment('donated', donated);
  author.set('shares', (author.get('shares') || []).concat([share]));
  await author.save(null, MASTER);
  return share;
});

// LikesActivity: the share with its likers, and each liker's shares.
Parse.Cloud.define('getLikersShares', async (request) => {
  const share = await new Parse.Query('Share').include(['pledgeObj', 'likeUsers', 'likeUsers.shares'])
    .get(request.params.shareId, MASTER);
  return publicJSON(share);
});

// ProfileActivity: the user's visible shares, newest first, with their author.
Parse.Cloud.define('getUserShares', async (request) => {
  const author = userPointer({ id: request.params.fromUserId });
  const shares = await new Parse.Query('Share').equalTo('fromUser', author).notEqualTo('hidden', true)
    .include(['fromUser', 'pledgeObj']).descending('createdAt').find(MASTER);
  return publicJSON(shares);
});

// SearchFragment: users whose username holds the query, ignoring case.
Parse.Cloud.define('searchUsers', async (request) => {
  const text = String(request.params.usernameQueryString || '');
  const pattern = text.replace(/[.*+?^${}()|[\]\\]/g, '\\$&');
  const users = await new Parse.Query(Parse.User).matches('username', pattern, 'i')
    .ascending('username').limit(50).find(MASTER);
  return publicJSON(users);
});
