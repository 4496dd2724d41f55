#!/usr/bin/env bash
# Starts the Parse backend stand-in on 127.0.0.1:1337 with a new PostgreSQL database and the sample
# content: installs the server from the npm lock file, makes the database, starts the server in the
# background (log in server.log) and loads seed.js. A server already running there is stopped first.
set -euo pipefail
cd "$(dirname "$0")"
[ -d node_modules ] || npm ci --no-audit --no-fund --loglevel=error
pkill -f "node index.js" 2>/dev/null && sleep 1 || true
PG="-h 127.0.0.1 -p 5432 -U postgres"
dropdb $PG --if-exists taltanor
createdb $PG taltanor
rm -rf files
nohup node index.js > server.log 2>&1 &
curl -sf --retry 30 --retry-connrefused --retry-delay 1 -o /dev/null http://127.0.0.1:1337/parse/health
node seed.js > seed.json
echo "Parse stand-in up on http://127.0.0.1:1337/parse/ with sample content $(cat seed.json)"
