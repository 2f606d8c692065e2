#!/bin/sh
# The stand-ins that the app's tests and start need on this machine:
#   PostgreSQL 15 + PostGIS (Debian) under the stand-in server of stubs/server (npm parse-server and
#   the service stand-ins, on 127.0.0.1:1337), and Debian's chrony serving this machine's clock as
#   the NTP server on 127.0.0.1:123. Missing Debian packages and node modules are installed first.
# usage: stubs/services.sh run COMMAND...   start all, run COMMAND, stop all, exit with its status
#        stubs/services.sh start | stop
here=$(cd "$(dirname "$0")" && pwd)
state=$here/server/data
mkdir -p "$state"

install_missing() {
  need=""
  command -v aapt >/dev/null || need="$need aapt"
  [ -f /usr/share/android-framework-res/framework-res.apk ] || need="$need android-framework-res"
  command -v chronyd >/dev/null || need="$need chrony"
  command -v gcc >/dev/null || need="$need gcc"
  command -v curl >/dev/null || need="$need curl"
  command -v mvn >/dev/null || need="$need maven"
  [ -f /usr/share/postgresql/15/extension/postgis.control ] || need="$need postgresql-15 postgresql-15-postgis-3"
  if [ -n "$need" ]; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq --no-install-recommends $need >/dev/null || return 1
  fi
  [ -d "$here/server/node_modules/parse-server" ] || (cd "$here/server" && npm ci --no-audit --no-fund --loglevel=error) || return 1
}

start_postgres() {
  pg_lsclusters -h | grep -q "^15 main " || pg_createcluster 15 main >/dev/null
  if ! pg_ctlcluster 15 main status >/dev/null 2>&1; then
    pg_ctlcluster 15 main start && touch "$state/pg.started" || return 1
  fi
  psql_su() { PGOPTIONS="--client-min-messages=warning" runuser -u postgres -- psql -v ON_ERROR_STOP=1 -qAt "$@"; }
  psql_su -c "DO \$\$BEGIN IF NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname='parse') THEN CREATE ROLE parse LOGIN PASSWORD 'parse'; END IF; END\$\$;" &&
  { [ "$(psql_su -c "SELECT 1 FROM pg_database WHERE datname='parse'")" = 1 ] || psql_su -c "CREATE DATABASE parse OWNER parse"; } &&
  psql_su -d parse -c "CREATE EXTENSION IF NOT EXISTS postgis"
}

start_chrony() {
  mkdir -p "$state/chrony" && chown _chrony "$state/chrony"
  printf 'local stratum 10\nallow 127.0.0.1\nbindaddress 127.0.0.1\nport 123\ncmdport 0\npidfile %s/chrony/chronyd.pid\n' "$state" > "$state/chrony.conf"
  chronyd -d -x -f "$state/chrony.conf" > "$state/chrony.log" 2>&1 &
  echo $! > "$state/chrony.pid"
}

start_server() {
  (cd "$here/server" && exec node server.js) > "$state/server.log" 2>&1 &
  echo $! > "$state/server.pid"
  i=0
  until curl -fsS -H 'X-Parse-Application-Id: testAppId' http://127.0.0.1:1337/parse/health >/dev/null 2>&1; do
    i=$((i + 1))
    if [ $i -gt 120 ] || ! kill -0 "$(cat "$state/server.pid")" 2>/dev/null; then cat "$state/server.log"; return 1; fi
    sleep 0.5
  done
}

start() {
  install_missing && start_postgres && start_chrony && start_server && echo "stand-ins up"
}

stop() {
  for p in server chrony; do
    if [ -f "$state/$p.pid" ]; then
      pid=$(cat "$state/$p.pid")
      kill "$pid" 2>/dev/null
      i=0; while kill -0 "$pid" 2>/dev/null && [ $i -lt 20 ]; do sleep 0.5; i=$((i + 1)); done
      kill -9 "$pid" 2>/dev/null
      wait "$pid" 2>/dev/null
      rm -f "$state/$p.pid"
    fi
  done
  if [ -f "$state/pg.started" ]; then pg_ctlcluster 15 main stop; rm -f "$state/pg.started"; fi
}

case "$1" in
  start) start ;;
  stop) stop ;;
  run)
    shift
    if start; then "$@"; rc=$?; else rc=1; fi
    stop
    exit $rc ;;
  *) echo "usage: $0 run COMMAND... | start | stop" >&2; exit 2 ;;
esac
