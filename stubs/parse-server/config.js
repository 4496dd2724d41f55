// Settings shared by the server and the sample loader. The app id and client key match the
// manifest's meta-data (src/main/res/values/strings.xml).
const host = process.env.PARSE_HOST || '127.0.0.1';
const port = Number(process.env.PARSE_PORT || 1337);
module.exports = {
  host,
  port,
  appId: 'taltanor',
  clientKey: 'taltanor-client-key',
  masterKey: process.env.PARSE_MASTER_KEY || 'taltanor-master-key',
  databaseURI: process.env.DATABASE_URI || 'postgres://postgres@127.0.0.1:5432/taltanor',
  serverURL: `http://${host}:${port}/parse`,
};
