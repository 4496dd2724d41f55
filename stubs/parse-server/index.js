// Stand-in for the app's Parse backend: a real parse-server on this machine's PostgreSQL, with
// files on disk and the app's cloud functions (cloud/main.js). The app's manifest points at it.
const path = require('path');
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const config = require('./config');

async function main() {
  const server = new ParseServer({
    appId: config.appId,
    clientKey: config.clientKey,
    masterKey: config.masterKey,
    databaseURI: config.databaseURI,
    serverURL: config.serverURL,
    publicServerURL: config.serverURL,
    appName: 'Taltanor',
    logsFolder: null,
    cloud: path.join(__dirname, 'cloud', 'main.js'),
    filesAdapter: new FSFilesAdapter(),
    allowClientClassCreation: true,
    enforcePrivateUsers: false,
    encodeParseObjectInCloudFunction: true,
    fileUpload: { enableForPublic: true, enableForAnonymousUser: true, enableForAuthenticatedUser: true },
    // Mail stand-in: password reset and verification mails are written to the server's log.
    emailAdapter: {
      sendMail: (mail) => console.log('mail', JSON.stringify(mail)),
      sendPasswordResetEmail: ({ link, user }) => console.log('password reset mail to', user.get('email'), link),
      sendVerificationEmail: ({ link, user }) => console.log('verification mail to', user.get('email'), link),
    },
  });
  await server.start();
  const app = express();
  app.use('/parse', server.app);
  app.listen(config.port, config.host, () => console.log('parse-server on', config.serverURL));
}

main().catch((e) => {
  console.error(e);
  process.exit(1);
});
