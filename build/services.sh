#!/usr/bin/env bash
# Installs what a new machine lacks (aapt, Android's framework resources, PostgreSQL, the npm packages) and
# starts the Parse server on 127.0.0.1 with its PostgreSQL database. Its URL, app id and client key are
# the app's own settings in src/main/assets/capacitor.config.json.
set -euo pipefail
cd "$(dirname "$0")/.."

need=()
command -v aapt >/dev/null || need+=(aapt)
[[ -f /usr/share/android-framework-res/framework-res.apk ]] || need+=(android-framework-res)
command -v pg_ctlcluster >/dev/null || need+=(postgresql)
if ((${#need[@]})); then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}" >/dev/null
fi
[[ -d node_modules/parse-server && -d node_modules/@capacitor/android ]] || npm ci --no-audit --no-fund

setting() { node -p "require('./src/main/assets/capacitor.config.json').plugins.FendatorParse.$1"; }
server=$(setting server)
health="${server%/}/health"
curl -sf "$health" >/dev/null && exit 0

version=$(ls /etc/postgresql | sort -n | tail -n 1)
pg_ctlcluster "$version" main start 2>/dev/null || true
psql_admin() { su postgres -c "psql -qtAc \"$1\""; }
[[ $(psql_admin "SELECT 1 FROM pg_roles WHERE rolname='parse'") == 1 ]] || psql_admin "CREATE USER parse WITH PASSWORD 'parse'"
[[ $(psql_admin "SELECT 1 FROM pg_database WHERE datname='parse'") == 1 ]] || psql_admin "CREATE DATABASE parse OWNER parse"

port=$(node -p "new URL('$server').port")
mkdir -p target
nohup node_modules/.bin/parse-server --appId "$(setting applicationId)" --clientKey "$(setting clientKey)" \
  --masterKey "${PARSE_MASTER_KEY:-fendator-master-key}" --databaseURI postgres://parse:parse@127.0.0.1:5432/parse \
  --host 127.0.0.1 --port "$port" --mountPath /parse > target/parse-server.log 2>&1 &
for _ in $(seq 60); do curl -sf "$health" >/dev/null && exit 0; sleep 1; done
cat target/parse-server.log
exit 1
