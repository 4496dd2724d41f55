// Stand-in for Amazon S3, where the app loads share photos from (https://s3.amazonaws.com/BUCKET/KEY):
// an HTTPS server on 127.0.0.1:443 that answers GET /BUCKET/KEY with object KEY of bucket BUCKET.
// A bucket is named after a web host, as S3 buckets served under a host's name are, so the object
// is what that host serves at http://BUCKET/KEY (the Parse stand-in's files). Its certificate is
// made by start.sh; the JVM settings in pom.xml point s3.amazonaws.com here and trust it.
const fs = require('fs');
const https = require('https');
const path = require('path');

const tls = path.join(__dirname, 'tls');
const options = { key: fs.readFileSync(path.join(tls, 'key.pem')), cert: fs.readFileSync(path.join(tls, 'cert.pem')) };

https.createServer(options, async (req, res) => {
  console.log(req.method, req.url);
  try {
    if (req.method !== 'GET') throw new Error(req.method);
    const object = await fetch(`http://${req.url.slice(1)}`);
    if (!object.ok) throw new Error(`${object.status}`);
    res.writeHead(200, { 'Content-Type': object.headers.get('content-type') || 'application/octet-stream' });
    res.end(Buffer.from(await object.arrayBuffer()));
  } catch (e) {
    res.writeHead(404, { 'Content-Type': 'application/xml' });
    res.end('<Error><Code>NoSuchKey</Code></Error>');
  }
}).listen(443, '127.0.0.1', () => console.log('S3 stand-in on https://127.0.0.1:443'));
