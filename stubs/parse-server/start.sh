#!/usr/bin/env bash
# Starts the Parse backend stand-in on 127.0.0.1:1337 with a new PostgreSQL database and the sample
# content, and the S3 stand-in (s3.js) on 127.0.0.1:443: installs the server from the npm lock file,
# makes the S3 stand-in's key, certificate and trust store (tls/) when missing, makes the database,
# starts both servers in the background (logs in server.log and s3.log) and loads seed.js. Servers
# this script started earlier are stopped first, by the process ids it wrote.
set -euo pipefail
cd "$(dirname "$0")"
[ -d node_modules ] || npm ci --no-audit --no-fund --loglevel=error
for pidfile in server.pid s3.pid; do
  if [ -f $pidfile ]; then
    pid=$(cat $pidfile)
    kill "$pid" 2>/dev/null && while kill -0 "$pid" 2>/dev/null; do sleep 0.1; done
    rm -f $pidfile
  fi
done
if [ ! -f tls/truststore.p12 ]; then
  mkdir -p tls
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -keyout tls/key.pem -out tls/cert.pem \
    -subj /CN=s3.amazonaws.com -addext subjectAltName=DNS:s3.amazonaws.com 2>/dev/null
  keytool -importcert -noprompt -alias s3 -file tls/cert.pem -keystore tls/truststore.p12 \
    -storetype PKCS12 -storepass taltanor > /dev/null
fi
PG="-h 127.0.0.1 -p 5432 -U postgres"
dropdb $PG --if-exists taltanor
createdb $PG taltanor
rm -rf files
nohup node index.js > server.log 2>&1 &
echo $! > server.pid
nohup node s3.js > s3.log 2>&1 &
echo $! > s3.pid
curl -sf --retry 30 --retry-connrefused --retry-delay 1 -o /dev/null http://127.0.0.1:1337/parse/health
curl -sk --retry 30 --retry-connrefused --retry-delay 1 -o /dev/null https://127.0.0.1/
node seed.js > seed.json
echo "Parse stand-in up on http://127.0.0.1:1337/parse/ with sample content $(cat seed.json)"
echo "S3 stand-in up on https://127.0.0.1:443/"
