#!/usr/bin/env bash
# Starts (start) or stops (stop) the prosody that stands in for the XMPP server, from prosody.cfg.lua
# beside this script, with its data, pid and log under target/prosody; start waits until 5222 listens.
set -eu
here=$(cd "$(dirname "$0")" && pwd)
export PROSODY_DIR=$here/../../target/prosody
pidfile=$PROSODY_DIR/prosody.pid
stop() {
  [ -f "$pidfile" ] || return 0
  pid=$(cat "$pidfile"); kill "$pid" 2>/dev/null || true
  while kill -0 "$pid" 2>/dev/null; do sleep 0.2; done
  rm -f "$pidfile"
}
case "${1:-start}" in
  stop) stop ;;
  start)
    stop; rm -rf "$PROSODY_DIR"; mkdir -p "$PROSODY_DIR/data" "$here/certs"
    prosody -D --config "$here/prosody.cfg.lua" >"$PROSODY_DIR/stdout.log" 2>&1 </dev/null
    for _ in $(seq 100); do
      (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null && exit 0
      sleep 0.1
    done
    echo "prosody did not start; see $PROSODY_DIR/prosody.log" >&2; exit 1 ;;
esac
